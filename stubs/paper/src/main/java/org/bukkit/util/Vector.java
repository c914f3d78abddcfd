// Stand-in for Paper's API (see README.md): only the members that Minemories calls.
package org.bukkit.util;

/** A mutable vector: the arithmetic methods change this vector and return it. */
public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double lengthSquared() { return x * x + y * y + z * z; }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public Vector normalize() {
        return multiply(1.0 / Math.sqrt(lengthSquared()));
    }

    public Vector crossProduct(Vector other) {
        double newX = y * other.z - other.y * z;
        double newY = z * other.x - other.z * x;
        double newZ = x * other.y - other.x * y;
        x = newX;
        y = newY;
        z = newZ;
        return this;
    }

    @Override
    public Vector clone() { return new Vector(x, y, z); }
}
