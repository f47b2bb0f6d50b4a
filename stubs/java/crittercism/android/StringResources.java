/*
 * Stand-in for the Crittercism SDK's crittercism.android.StringResources (the SDK is not served):
 * the SDK's text table, and the forum endpoints the screens name in their requests.
 */
package crittercism.android;

public final class StringResources {
    private static final int LOADING = 29;

    private StringResources() {
    }

    public static String getString(int id) {
        return id == LOADING ? "Loading..." : "";
    }

    /**
     * The JSON endpoints of the forum. The screens name comment, flag and vote under two names
     * each; both names hold the same address.
     */
    public static final class EndpointNames {
        private static final String API = Endpoints.getBaseUrl() + "/api/";

        public static final String LIST_URL = API + "list";
        public static final String feedbackUrl = API + "create";
        public static final String COMMENT_URL = API + "comment";
        public static final String FLAG_URL = API + "flag";
        public static final String VOTE_URL = API + "vote";
        public static final String VISITED_URL = API + "visited";
        public static final String commentUrl = COMMENT_URL;
        public static final String flagItemUrl = FLAG_URL;
        public static final String voteUrl = VOTE_URL;

        private EndpointNames() {
        }
    }
}
