/*
 * Lists the face-recognition modes and gives each one three fixed answers: whether capture happens
 * automatically, whether the instructions for several registration captures apply, and the text
 * shown while a network request runs.
 */
package co.belrabex.hypersecuresdk.workflows.fr.enums;

public enum FRMode {
    /**
     * REGISTER and FACE_ADD are the only modes with auto-capture off and the registration flow on;
     * every other mode is the reverse.
     */
    REGISTER {
        @Override
        public boolean isAutoCaptureEnabled() {
            return false;
        }

        @Override
        public boolean isRegistrationFlow() {
            return true;
        }

        @Override
        public String getProgressText() {
            return "Registering User";
        }
    },
    FACE_ADD{
        @Override
        public boolean isAutoCaptureEnabled() {
            return false;
        }

        @Override
        public boolean isRegistrationFlow() {
            return true;
        }

        @Override
        public String getProgressText() {
            return "Adding Face";
        }
    },
    FACE_AUTHENTICATION {
        @Override
        public boolean isAutoCaptureEnabled() {
            return true;
        }

        @Override
        public boolean isRegistrationFlow() {
            return false;
        }

        @Override
        public String getProgressText() {
            return "Authenticating User";
        }
    },
    VERIFICATION {
        @Override
        public boolean isAutoCaptureEnabled() {
            return true;
        }

        @Override
        public boolean isRegistrationFlow() {
            return false;
        }

        @Override
        public String getProgressText() {
            // VERIFICATION shares its progress text with RECOGNITION, so the text alone cannot
            // tell the two modes apart.
            return "Recognizing User";
        }
    },
    RECOGNITION {
        @Override
        public boolean isAutoCaptureEnabled() {
            return true;
        }

        @Override
        public boolean isRegistrationFlow() {
            return false;
        }

        @Override
        public String getProgressText() {
            return "Recognizing User";
        }
    },
    CAPTURE {
        @Override
        public boolean isAutoCaptureEnabled() {
            return true;
        }

        @Override
        public boolean isRegistrationFlow() {
            return false;
        }

        @Override
        public String getProgressText() {
            // CAPTURE has no progress text; it returns an empty string, never null.
            return "";
        }
    };

    /**
     * indicates whether to perform auto-capture or not
     */
    public abstract boolean isAutoCaptureEnabled();
    /**
     * indicated whether to show instructions for multiple face captures for registration or not
     */
    public abstract boolean isRegistrationFlow();

    /**
     * returns the text to be shown while here is a network request
     */
    public abstract String getProgressText();
}
