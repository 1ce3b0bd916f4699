package reward

/** Keeps the rewards the user earns from rewarded ads. */
class RewardTracker
