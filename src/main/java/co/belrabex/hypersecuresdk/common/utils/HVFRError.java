/*
 * Represents a failure as an error category paired with a free-text message. The category is an
 * enum whose constants each carry a fixed numeric code and a separate priority. Both values are
 * set once by the constructor and exposed only through getters.
 */
package co.belrabex.hypersecuresdk.common.utils;

public class HVFRError {

    private String errMsg;
    /**
     * The initializer runs before the constructor body, which then assigns the argument, so a
     * caller passing null ends up with null here rather than ERROR_NONE.
     */
    private Error error = Error.ERROR_NONE;

    /**
     * Stores both arguments as given without checks; with no setters, the pair is fixed after
     * construction.
     */
    public HVFRError(Error error, String errMsg) {
        this.error = error;
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Error getError() {
        return error;
    }

    /**
     * Each constant overrides both methods below, so the numeric code and the priority are fixed
     * per constant; the priority does not follow declaration order. Use these methods rather than
     * ordinal().
     */
    public enum Error {
        ERROR_NONE {
            @Override
            public int getErrCode() {
                return 0;
            }

            @Override
            public int getPriority() {
                return 0;
            }
        },
        ERROR_INITIALIZATION {
            @Override
            public int getErrCode() {
                return 1;
            }

            @Override
            public int getPriority() {
                return 1;
            }
        },
        ERROR_INPUT {
            @Override
            public int getErrCode() {
                return 2;
            }

            @Override
            public int getPriority() {
                return 2;
            }
        },
        /**
         * Codes and priorities diverge from here on: NETWORK has code 3 but priority 8, and
         * TIMEOUT has code 4 but priority 9, so ordering by code differs from ordering by
         * priority.
         */
        ERROR_NETWORK {
            @Override
            public int getErrCode() {
                return 3;
            }

            @Override
            public int getPriority() {
                return 8;
            }
        },
        ERROR_TIMEOUT {
            @Override
            public int getErrCode() {
                return 4;
            }

            @Override
            public int getPriority() {
                return 9;
            }
        },
        ERROR_AUTHENTICATION {
            @Override
            public int getErrCode() {
                return 5;
            }

            @Override
            public int getPriority() {
                return 3;
            }
        },
        ERROR_INTERNAL_SERVER {
            @Override
            public int getErrCode() {
                return 6;
            }

            @Override
            public int getPriority() {
                return 4;
            }
        },
        ERROR_REQUEST_SERVER {
            @Override
            public int getErrCode() {
                return 7;
            }

            @Override
            public int getPriority() {
                return 5;
            }
        },
        ERROR_INTERNAL_SDK {
            @Override
            public int getErrCode() {
                return 8;
            }

            @Override
            public int getPriority() {
                return 0;
            }
        },
        ERROR_FACE_RECOGNITION {
            @Override
            public int getErrCode() {
                return 9;
            }

            @Override
            public int getPriority() {
                return 7;
            }
        };

        /**
         * Each constant returns its own fixed code from 0 to 9, so no two categories share a code.
         */
        public abstract int getErrCode();

        /**
         * Values span 0 to 9 but are not unique: INTERNAL_SDK and NONE both return 0, and 6 is
         * never returned, so any comparison by priority must handle ties.
         */
        public abstract int getPriority();
    }
}
