// Stand-in for the player-animation library's animation layer.
package com.zigythebird.playeranimcore.animation.layered;

/**
 * Only isActive and tick here; the library's layer also supplies the bone transforms.
 */
public interface IAnimation {
    boolean isActive();

    void tick();
}
