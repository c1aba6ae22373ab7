package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/** Stand-in for Bukkit's Transformation: how a display entity is moved, turned and scaled. */
public record Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
}
