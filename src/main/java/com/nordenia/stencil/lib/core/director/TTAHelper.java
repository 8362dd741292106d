/*
 * Collects the feature names, action names and order type strings used for tta logging, and
 * declares sendLog, which takes a subject, feature, action, action type, description and extra
 * value. All constants are plain strings, so the sendLog signature accepts any value and nothing
 * here checks that an argument is one of them.
 */
package com.nordenia.stencil.lib.core.director;

/**
 * Definition of constants needed to send tta logs
 */
public interface TTAHelper {
    String FEATURE_ENROLLMENT          = "Enrollment";
    String FEATURE_ORDER_PLACEMENT     = "OrderPlacement";
    String FEATURE_AUTOSHIP            = "Autoship";
    String FEATURE_PUSH_NOTIFICATION   = "PushNotification";
    String FEATURE_RESOURCES           = "Resource";
    String FEATURE_LIST                = "List";
    String FEATURE_LEVEL_SUPPORT       = "Le-VelSupport";

    String ACTION_CREATE        = "Create";
    String ACTION_UPDATE        = "update;";
    String ACTION_DELETE        = "Delete";
    String ACTION_NAVIGATE      = "Navigate";
    /**
     * This value is the same as FEATURE_PUSH_NOTIFICATION, so the string alone does not show
     * whether it was used as a feature or as an action.
     */
    String ACTION_PUSH_NOTIFICATION = "PushNotification";
    String ACTION_ORDER_SKU     = "orderedSKU";
    String ACTION_CLOSECONTENT  = "CloseContent";
    String ACTION_VIEWCONTENT   = "ViewContent";
    String ACTION_SEND          = "Send";
    String ACTION_CHANGEVERSION = "ChangeVersion";
    String ACTION_USEFEATURE    = "UseFeature";
    String ACTION_ENROLLMENT       = "enroll";
    String ACTION_ENROLLED         = "enrolledMember";
    String ACTION_PLACE_ORDER       = "placeOrder";
    String ACTION_AUTOSHIP_READ_ORDER = "readOrder";
    String ACTION_AUTOSHIP_READ_REQUEST = "readRequest";
    String ACTION_AUTOSHIP_UPDATE = "update";
    String ACTION_ERROR = "Error";

    String ACTION_PARTY_CREATE = "partyCreated;";
    String ACTION_PARTY_SYNCH = "partySynch;";
    String ACTION_PARTY_SYNCHED = "partySynched;";

    //Orders Types
    String TYPE_INITIAL_ORDER = "InitialOrder";
    String TYPE_SELF_ORDER = "SelfOrder";
    String TYPE_PARTY_ORDER = "PartyOrder";
    /**
     * This value is the same as FEATURE_AUTOSHIP, so a logged "Autoship" can mean either the
     * feature or the order type.
     */
    String TYPE_AUTOSHIP_ORDER = "Autoship";
    String TYPE_SINGLE_ORDER = "SingleOrder";

    /**
     * Callers choose which constant goes in each argument; description and extra are free text.
     */
    void sendLog(String subject, String feature, String action, String actionType, String description, String extra);
}
