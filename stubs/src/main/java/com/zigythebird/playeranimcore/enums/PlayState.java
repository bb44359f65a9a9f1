// Stand-in for the player-animation library's controller state answer.
package com.zigythebird.playeranimcore.enums;

public enum PlayState { CONTINUE, STOP }
