package com.evveza.calculator;

/**
 * Build-time constants only.
 */
class BuildConsts {

    /** The git commit id of the build. */
    static final String COMMIT_ID = "b7b757c8ca6155f3693a45d063a01c5b25be7dcf";
    /** The BugSense API key. */
    static final String BUGSENSE_ID = "BUGSENSE_API_KEY";

    /**
     * Prevents instantiation.
     */
    private BuildConsts() {}

}
