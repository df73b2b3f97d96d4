/*
 * A 3×3 matrix of doubles held row by row in a public array. It can be created from nine entries,
 * as all zeros, or as a rotation about one coordinate axis, and then multiplied by another matrix
 * or applied to a Vector3. The array's contents can be changed in place, so equals and hashCode
 * reflect whatever values it holds at the moment they are called.
 */
package app.orbit;

public final class Matrix3 {
    /**
     * Indexed [row][column]; the reference is final, but any caller can overwrite entries.
     */
    public final double[][] elements = new double[3][3];

    /**
     * Leaves every entry at the array default of 0.0.
     */
    public Matrix3() {
    }

    public Matrix3(double m00, double m01, double m02,
                    double m10, double m11, double m12,
                    double m20, double m21, double m22) {
        elements[0][0] = m00;
        elements[0][1] = m01;
        elements[0][2] = m02;
        elements[1][0] = m10;
        elements[1][1] = m11;
        elements[1][2] = m12;
        elements[2][0] = m20;
        elements[2][1] = m21;
        elements[2][2] = m22;
    }

    /**
     * Builds a rotation by theta radians about axis 0, 1 or 2; any other axis throws
     * IllegalArgumentException. For axis 2 and theta = π/2, [0][0] and [1][1] become 0, [0][1]
     * becomes -1 and [1][0] becomes 1, so transform maps (1,0,0) to (0,1,0).
     */
    public Matrix3(int rotationAxis, double theta) {
        int index1 = 0;
        int index2 = 0;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                this.elements[i][j] = 0.0D;
            }
        }

        this.elements[0][0] = 1.0D;
        this.elements[1][1] = 1.0D;
        this.elements[2][2] = 1.0D;
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);

        // The pairs (1,2), (2,0) and (0,1) follow cyclic order, so the same sign placement below
        // gives a right-handed rotation for each axis.
        switch (rotationAxis) {
            case 0:
                index1 = 1;
                index2 = 2;
                break;
            case 1:
                index1 = 2;
                index2 = 0;
                break;
            case 2:
                index1 = 0;
                index2 = 1;
                break;
            default:
                throw new IllegalArgumentException();
        }

        this.elements[index1][index1] = cos;
        this.elements[index2][index2] = cos;
        this.elements[index1][index2] = -sin;
        this.elements[index2][index1] = sin;
    }

    /**
     * Returns this × other without changing either matrix; transforming a vector by the result is
     * the same as transforming it by other first and then by this.
     */
    public Matrix3 multiply(Matrix3 other) {
        Matrix3 result = new Matrix3();

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                double value = 0.0D;
                for (int k = 0; k < 3; k++) {
                    value += this.elements[i][k] * other.elements[k][j];
                }
                result.elements[i][j] = value;
            }
        }
        return result;
    }

    public Vector3 transform(Vector3 vector) {
        double[] result = new double[3];

        for (int i = 0; i < 3; i++) {
            double sum = 0.0D;
            for (int j = 0; j < 3; j++) {
                // The ternary maps column j to the vector's x, y or z component.
                sum += this.elements[i][j] * (j == 0 ? vector.xComponent : j == 1 ? vector.yComponent : j == 2 ? vector.zComponent : Double.NaN);
            }
            result[i] = sum;
        }
        return new Vector3(result[0], result[1], result[2]);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires the exact class. Entries are compared with !=, so 0.0 matches -0.0 and a NaN
        // entry never matches.
        if ((obj == null) || (obj.getClass() != Matrix3.class))
            return false;
        boolean equal = true;
        Matrix3 other = (Matrix3) obj;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (this.elements[i][j] != other.elements[i][j])
                    return false;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Adding 0.0f turns -0.0 into 0.0, so matrices that equals finds equal hash alike.
                hash = 31 * hash + Float.floatToIntBits((float) this.elements[i][j] + 0.0f);
            }
        }
        return hash;
    }
}
