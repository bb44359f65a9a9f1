// Stand-in for Blaze3D's vertex sink (the mod only passes it on).
package com.mojang.blaze3d.vertex;

/**
 * Declares no methods here, unlike Blaze3D's VertexConsumer, which declares the vertex calls.
 */
public interface VertexConsumer {}
