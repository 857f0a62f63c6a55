/*
 * Pairs an error category with a message for reporting to listeners. Each Error constant overrides
 * getErrCode to return its own fixed integer, and CameraActivity passes that integer and the
 * message to onError2.
 */
package co.belrabex.hypersecuresdk.workflows.fr.Utilities;

public class HVFRError {

    private String errMsg = "";

    public enum Error {
        ERROR_NONE {
            @Override
            public int getErrCode() {
                return 0;
            }
        }, ERROR_INITIALIZATION {
            @Override
            public int getErrCode() {
                return 1;
            }
        }, ERROR_INPUT {
            @Override
            public int getErrCode() {
                return 2;
            }

        }, ERROR_NETWORK {
            @Override
            public int getErrCode() {
                return 3;
            }

        }, ERROR_TIMEOUT {
            @Override
            public int getErrCode() {
                return 4;
            }
        }, ERROR_AUTHENTICATION {
            @Override
            public int getErrCode() {
                return 5;
            }

        }, ERROR_INTERNAL_SERVER {
            @Override
            public int getErrCode() {
                return 6;
            }

        }, ERROR_REQUEST_SERVER {
            @Override
            public int getErrCode() {
                return 7;
            }

        }, ERROR_INTERNAL_SDK {
            @Override
            public int getErrCode() {
                return 8;
            }

        }, ERROR_FACE_RECOGNITION {
            @Override
            public int getErrCode() {
                return 9;
            }

        }, ;

        /**
         * The codes run from 0 to 9 in declaration order. They are written into each constant
         * rather than taken from ordinal(), so reordering the constants does not change any code.
         */
        public abstract int getErrCode();

    }

    /**
     * The constructor always overwrites this ERROR_NONE default, and it stores whatever it is
     * given, null included.
     */
    private Error error = Error.ERROR_NONE;

    public HVFRError(Error err, String errMsg) {
        this.error = err;
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Error getError() {
        return error;
    }
}
