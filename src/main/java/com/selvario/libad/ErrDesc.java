package com.selvario.libad;

/**
 * The error values that the library returns and reports to MadEventListener, each with a short
 * description for the logs.
 */
public enum ErrDesc {
    ERR_SUCCESS("Success"),
    ERR_ETC("Unknown error"),
    ERR_CONN_FAIL("Could not connect to the ad server"),
    ERR_RES_NOT_FOUND("Ad resource not found"),
    ERR_SOCK_TIMEOUT("Network timeout or unstable connection"),
    ERR_PARAM_PARSING_FAIL("Could not parse the server response"),
    ERR_INVALID_APP("Invalid application id"),
    ERR_NO_ASSIGNED_AD("No ad is assigned to this application"),
    ERR_BEFORE_INIT("Called before init"),
    ERR_NOT_SUPPORT_AD_TYPE("Ad type not supported"),
    ERR_NET_STATUS_BAD("Network condition is bad"),
    ERR_NOT_PREPARED_IMAGES("Ad images are not prepared yet"),
    ERR_NOT_ENOUGH_AREA("Not enough layout area for the banner");

    private final String desc;

    ErrDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
