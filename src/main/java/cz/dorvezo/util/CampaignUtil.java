package cz.dorvezo.util;

import cz.dorvezo.ali.Log;

public final class CampaignUtil {

    private static final Log LOG = new Log(CampaignUtil.class);

    private CampaignUtil() {
    }

    /** Would read the install referrer; this build has no referrer client, so there is nothing to fetch. */
    public static void fetchReferrerInfo() {
        // Each call only writes this log line.
        LOG.info("Install referrer not fetched: no referrer client in this build");
    }
}
