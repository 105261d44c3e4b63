/*
 * Lists the request methods, each paired with the string used for it in text form; fromString maps
 * such a string back to its constant.
 */
package com.dallenia.p2m.core.def;

public enum P2MMethod {
    CREATE("create"),
    DELETE("delete"),
    DISCOVER("discover"),
    EXECUTE("exec"),
    OBSERVE("observe"),
    OBSERVE_CANCEL("observeCancel"),
    NOTIFY("notify"),
    READ("read"),
    REGISTER("register"),
    WRITE("write"),
    WRITE_ATTRS("writeAttributes"),
    BOOTSTRAP("bootstrap"),
    ATOMIC("atomic");

    private String value;

    P2MMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the stored strings exactly and case-sensitively, not enum names: "exec" yields
     * EXECUTE, but "EXECUTE" throws, and so does null.
     */
    public static P2MMethod fromString(String text) {
        for (P2MMethod method : P2MMethod.values()) {
            if (method.value.equals(text)) {
                return method;
            }
        }
        throw new EnumConstantNotPresentException(P2MMethod.class, text);
    }
}
