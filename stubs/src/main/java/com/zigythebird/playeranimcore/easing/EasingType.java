// Stand-in for the player-animation library's easing curves.
package com.zigythebird.playeranimcore.easing;

/**
 * Only LINEAR exists here; the library defines many more curves.
 */
public enum EasingType { LINEAR }
