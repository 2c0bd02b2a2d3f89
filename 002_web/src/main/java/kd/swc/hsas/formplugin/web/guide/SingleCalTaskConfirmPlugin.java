/*
 * Adds no methods to CalCalPersonFormPlugin, so all event handling comes from the parent; it only
 * declares a logger and private keys for a radio group, a person count and two labels.
 */
package kd.swc.hsas.formplugin.web.guide;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SingleCalTaskConfirmPlugin extends CalCalPersonFormPlugin {

    private static final Log logger = LogFactory.getLog(SingleCalTaskConfirmPlugin.class);

    private static final String ALL = "all";

    private static final String UN_CAL = "uncal";

    private static final String CALED = "caled";

    private static final String RADIO_GROUP = "radiogroup";

    private static final String CAL_PERSON_COUNT = "calpersoncount";

    private static final String UN_CAL_LABEL = "uncallabel";

    private static final String CAL_LABEL = "callabel";

}
