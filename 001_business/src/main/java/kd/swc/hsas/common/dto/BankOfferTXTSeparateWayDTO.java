/*
 * Immutable setting for how a text bank offer separates its fields: the separate way, the
 * separator string, a fixed length and whether a sequence number is shown. fixLength and showSeq
 * are boxed, so either can be null.
 */
package kd.swc.hsas.common.dto;

/**
 * 文本报盘的分隔方式
 */
public class BankOfferTXTSeparateWayDTO {
    private String separateWay;
    private String separator;
    private Integer fixLength;
    private Boolean showSeq;

    public BankOfferTXTSeparateWayDTO(String separateWay, String separator, Integer fixLength, Boolean showSeq) {
        this.separateWay = separateWay;
        this.separator = separator;
        this.fixLength = fixLength;
        this.showSeq = showSeq;
    }

    public String getSeparateWay() {
        return separateWay;
    }

    public String getSeparator() {
        return separator;
    }

    public Integer getFixLength() {
        return fixLength;
    }

    public Boolean getShowSeq() {
        return showSeq;
    }
}
