// Replacement for the shared payroll library's item data utilities.
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.DataStore;

public class ItemDataUtils {
    /** The rounding mode a data rounding record (hsbs_dataround) names by its number (HALF_UP, UP, DOWN...). */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        DynamicObject round = DataStore.get().load("hsbs_dataround", dataRoundId);
        String number = round == null ? null : round.getString("number");
        return number == null ? RoundingMode.HALF_UP : RoundingMode.valueOf(number);
    }
}
