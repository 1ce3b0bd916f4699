/*
 * Every member is abstract, so a subclass decides where each flag and timestamp is kept, and
 * shared code relies only on these signatures.
 */
package yo.lib.mp.model;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/** The options that shared code reads and writes, whatever holds them. */
public abstract class YoOptions {
    public abstract boolean getWasLandscapeButtonTapped();

    public abstract long getLandscapeButtonTapTimestamp();

    public abstract void setPhotoLandscapeMade(boolean made);

    public abstract boolean isPhotoLandscapeMade();

    public abstract boolean getWasAnyLandscapeSelected();

    public abstract EventDispatcher<Event> getOnChange();

    public abstract boolean isTutorialComplete();

    public abstract void setTutorialComplete(boolean value);

    /**
     * Returns a YoOptions under the same contract, so callers read its flags through these same
     * methods.
     */
    public abstract YoOptions getRead();

    public abstract boolean isTutorialSwipeDownComplete();

    public abstract void setTutorialSwipeDownComplete(boolean value);

    public abstract void markHudSwipedUp();

    public abstract void markHudSwipedDown();

    /**
     * Takes a feature key and answers a boolean; the subclass decides what counts as seen.
     */
    public abstract boolean featureSeen(String feature);
}
