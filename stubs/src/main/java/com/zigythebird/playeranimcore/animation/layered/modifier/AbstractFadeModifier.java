// Stand-in for the player-animation library's fade modifier.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.easing.EasingType;

public abstract class AbstractFadeModifier {
    protected final int length;
    protected final EasingType easing;

    protected AbstractFadeModifier(int length, EasingType easing) {
        this.length = length;
        this.easing = easing;
    }

    /**
     * This fade only remembers its length and easing; it changes no pose.
     */
    public static AbstractFadeModifier standardFadeIn(int length, EasingType easing) {
        return new AbstractFadeModifier(length, easing) {};
    }

    @Override
    public String toString() { return "fade " + length + "t " + easing; }
}
