package com.dallerio.radio70;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActivityRanker implements ListsCallback {
    final RankingHost parent;
    private final Map scores;

    ActivityRanker(RankingHost rankingHost) {
        this.parent = rankingHost;
        this.scores = new HashMap();
    }

    @Override
    public final void update(List candidates, List history) {
        // A package listed twice keeps only its last entry in scores. The earlier entry stays in
        // the list with score 0.
        this.scores.clear();
        int size = candidates.size();
        for (int i = 0; i < size; i++) {
            RankedApp rankedApp = (RankedApp) candidates.get(i);
            rankedApp.score = 0.0f;
            this.scores.put(rankedApp.info.activityInfo.packageName, rankedApp);
        }
        // newer entries weigh more; each older one counts 5% less
        float factor = 1.0f;
        for (int i = history.size() - 1; i >= 0; i--) {
            ActivityTimeWeight activityTimeWeight = (ActivityTimeWeight) history.get(i);
            RankedApp match = (RankedApp) this.scores.get(activityTimeWeight.activity.getPackageName());
            if (match != null) {
                match.score += factor * activityTimeWeight.weight;
                // factor shrinks only on a match, so unmatched entries cost nothing. Example: three
                // matches of weight 2 add 2, 1.9 and 1.805.
                factor *= 0.95f;
            }
        }
        Collections.sort(candidates);
    }
}
