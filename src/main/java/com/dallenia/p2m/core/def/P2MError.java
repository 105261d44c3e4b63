/*
 * Enumerates result codes for operations, plus a zero code for no error. Each constant carries a
 * number whose hundreds digit separates successes from client and server errors. A map built once
 * from all constants lets fromInt turn a received number back into its constant.
 */
package com.dallenia.p2m.core.def;

import java.util.HashMap;
import java.util.Map;

public enum P2MError {
    // no error
    P2M_NO_ERROR(0),

    // 2.xx successes
    P2M_201_CREATED(201),
    P2M_202_DELETED(202),
    P2M_203_NOT_MODIFIED(203),
    P2M_204_CHANGED(204),
    P2M_205_CONTENT(205),

    // 4.xx client errors
    P2M_400_BAD_REQUEST(400),
    P2M_401_UNAUTHORIZED(401),
    P2M_402_BAD_OPTION(402),
    P2M_403_FORBIDDEN(403),
    P2M_404_NOT_FOUND(404),
    P2M_405_METHOD_NOT_ALLOWED(405),
    P2M_406_NOT_ACCEPTABLE(406),
    P2M_412_BAD_REQUEST(412),
    P2M_413_REQUEST_ENTITY_TOO_LARGE(413),
    P2M_415_UNSUPPORTED_MEDIA_TYPE(415),

    // 5.xx server errors
    P2M_500_INTERNAL_SERVER_ERROR(500),
    P2M_501_NOT_IMPLEMENTED(501),
    P2M_502_BAD_GATEWAY(502),
    P2M_503_SERVICE_UNAVAILABLE(503),
    P2M_504_GATEWAY_TIMEOUT(504),
    P2M_505_PROXYING_NOT_SUPPORTED(505);


    /**
     * Filled in by the static block below; every constant's code is distinct, so no entry
     * overwrites another.
     */
    private static final Map<Integer, P2MError> codeLookup = new HashMap<>();

    static {
        for (P2MError err : P2MError.values()) {
            codeLookup.put(err.code, err);
        }
    }

    private final int code;

    P2MError(int code) {
        this.code = code;
    }

    /**
     * Anything under 300 counts as success, so P2M_NO_ERROR (0) and every 2xx code return true,
     * while all 4xx and 5xx codes return false.
     */
    public boolean isSuccess() {
        return code < 300;
    }

    public int getCode() {
        return code;
    }

    /**
     * A code with no constant, such as 410, throws EnumConstantNotPresentException instead of
     * returning null.
     */
    public static P2MError fromInt(int errCode) {
        P2MError p2MError = codeLookup.get(errCode);
        if (p2MError == null) {
            throw new EnumConstantNotPresentException(P2MError.class, String.valueOf(errCode));
        }
        return p2MError;
    }
}
