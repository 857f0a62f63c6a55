/*
 * Carries the result of an SDK operation as an error kind paired with a free-text message. The
 * nested enum gives each kind a fixed numeric code through its own getCode body. Codes 0 to 5
 * cover general failures, and the 600 range covers problems with caller input. An instance is
 * built once through the constructor and only read afterwards.
 */
package co.belrabex.hypersecuresdk.workflows.operation.Utilities;

public class HVOperationError {

    /**
     * Each constant overrides the abstract getCode with a literal, so the numeric code is
     * independent of ordinal(). For example, ERROR_INPUT_MISSING_ENDPOINT has ordinal 6 but code
     * 600, so any value stored or sent should come from getCode rather than ordinal.
     */
    public enum ErrorCode {
        ERROR_NONE {
            @Override
            public int getCode() {
                return 0;
            }
        },
        ERROR_INITIALIZATION {
            @Override
            public int getCode() {
                return 1;
            }
        },
        ERROR_NETWORK {
            @Override
            public int getCode() {
                return 2;
            }
        },
        ERROR_AUTHENTICATION {
            @Override
            public int getCode() {
                return 3;
            }
        },
        ERROR_INTERNAL_SERVER {
            @Override
            public int getCode() {
                return 4;
            }
        },
        ERROR_INTERNAL_SDK {
            @Override
            public int getCode() {
                return 5;
            }
        },
        /**
         * Input-related codes begin at 600, leaving 6 to 599 unassigned. They count up by one per
         * constant through 624.
         */
        ERROR_INPUT_MISSING_ENDPOINT {
            @Override
            public int getCode() {
                return 600;
            }
        },
        ERROR_INPUT_REQUEST_NULL {
            @Override
            public int getCode() {
                return 601;
            }
        },
        ERROR_INPUT_LISTENER_NULL {
            @Override
            public int getCode() {
                return 602;
            }
        },
        ERROR_INPUT_MISSING_USER_ID {
            @Override
            public int getCode() {
                return 603;
            }
        },
        ERROR_INPUT_MISSING_USER_DETAILS {
            @Override
            public int getCode() {
                return 604;
            }
        },
        ERROR_INPUT_MISSING_GROUPS {
            @Override
            public int getCode() {
                return 605;
            }
        },
        ERROR_INPUT_MISSING_GROUP_ID {
            @Override
            public int getCode() {
                return 606;
            }
        },
        ERROR_INPUT_MISSING_GROUP_NAME {
            @Override
            public int getCode() {
                return 607;
            }
        },
        ERROR_INPUT_MISSING_GROUP_ROLE {
            @Override
            public int getCode() {
                return 608;
            }
        },
        ERROR_INPUT_MISSING_GROUP_SIZE_LIMIT {
            @Override
            public int getCode() {
                return 609;
            }
        },
        ERROR_INPUT_MISSING_IMAGE {
            @Override
            public int getCode() {
                return 610;
            }
        },
        ERROR_INPUT_MISSING_ROLE {
            @Override
            public int getCode() {
                return 611;
            }
        },
        ERROR_INPUT_MISSING_FACE {
            @Override
            public int getCode() {
                return 612;
            }
        },

        ERROR_INPUT_MISSING_FACE_ID {
            @Override
            public int getCode() {
                return 613;
            }
        },
        ERROR_INPUT_MISSING_FACE_IDS {
            @Override
            public int getCode() {
                return 614;
            }
        },
        ERROR_INPUT_USER_NOT_FOUND {
            @Override
            public int getCode() {
                return 615;
            }
        },
        ERROR_INPUT_USER_ALREADY_EXIST {
            @Override
            public int getCode() {
                return 616;
            }
        },
        ERROR_INPUT_GROUP_NOT_FOUND {
            @Override
            public int getCode() {
                return 617;
            }
        },
        ERROR_INPUT_GROUP_ALREADY_EXIST {
            @Override
            public int getCode() {
                return 618;
            }
        },
        ERROR_INPUT_FACE_NOT_PRESENT_IN_IMAGE {
            @Override
            public int getCode() {
                return 619;
            }
        },
        ERROR_INPUT_FACE_NOT_MATCH {
            @Override
            public int getCode() {
                return 620;
            }
        },
        ERROR_INPUT_OTP_MISMATCH {
            @Override
            public int getCode() {
                return 621;
            }
        },

        ERROR_INPUT_INVALID_ENDPOINT {
            @Override
            public int getCode() {
                return 622;
            }
        },
        ERROR_INPUT_INVALID_IMAGE_PATH {
            @Override
            public int getCode() {
                return 623;
            }
        },
        ERROR_INPUT_ILLEGAL_PARAMETER {
            @Override
            public int getCode() {
                return 624;
            }
        },

        /**
         * The general input code sits at 699, apart from the numbered input cases. A new specific
         * input error can take 625 without renumbering anything here.
         */
        ERROR_INPUT {
            @Override
            public int getCode() {
                return 699;
            }
        };

        /**
         * Being abstract, this forces every constant to supply a body, so a new constant without
         * getCode fails to compile. The enum offers no lookup from an int back to a constant.
         */
        public abstract int getCode();
    }

    /**
     * The only constructor always assigns this field, so the ERROR_NONE initializer never survives
     * construction. A null argument leaves it null.
     */
    private ErrorCode error = ErrorCode.ERROR_NONE;
    private String errMsg;

    /**
     * Both arguments are stored as given with no null or consistency check. ERROR_NONE can
     * therefore be paired with a message, or any code with a null message.
     */
    public HVOperationError(ErrorCode error, String errMsg) {
        this.error = error;
        this.errMsg = errMsg;
    }

    /**
     * Returns the message as stored, which may be null.
     */
    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Returns the enum constant, and callers call getCode on it for the number. This throws
     * NullPointerException if the constructor received null.
     */
    public ErrorCode getError() {
        return error;
    }

}
