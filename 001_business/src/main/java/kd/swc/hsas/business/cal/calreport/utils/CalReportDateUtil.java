/*
 * Formats the elapsed time between two dates as zero-padded hours, minutes and seconds.
 */
package kd.swc.hsas.business.cal.calreport.utils;

import java.util.Date;

/**
 * 计算报告的时间
 */
public class CalReportDateUtil {

    /**
     * 用时，形如 01:02:05；未结束时为空
     */
    public static String getTimeStr(Date startTime, Date endTime) {
        if (startTime == null || endTime == null) {
            return "";
        }
        // Example: 3725 seconds gives 01:02:05. Hours are not wrapped at 24.
        long seconds = (endTime.getTime() - startTime.getTime()) / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
