package com.dallerio.radio70;

/**
 * The owner of an ActivityRanker: whatever holds the candidates and the usage history it ranks.
 */
interface RankingHost {
}
