package cn.jpush.android.api;

import java.util.Set;

/**
 * Stands in for the push SDK's (JPush) answer to an alias or tags being set.
 */
public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
