/*
 * Two callbacks: one when an item is displayed, one on removal.
 */
package widget.crouton;

public interface LifecycleCallback {

    public void onDisplayed();

    public void onRemoved();
}
