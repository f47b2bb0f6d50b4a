// Stand-in for the Facebook SDK's Sharer (com.facebook.share.Sharer) and its share result.
package com.facebook.share;

public interface Sharer {
    final class Result {
        public Result() {
        }
    }
}
