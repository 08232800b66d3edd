package unnamed;

public final class Matrix2 {
	public double[] values = new double[16];

	public Matrix2() {
		this.values[15] = 1.0D;
		this.values[10] = 1.0D;
		this.values[5] = 1.0D;
		this.values[0] = 1.0D;

		this.values[4] = 0.0D;
		this.values[3] = 0.0D;
		this.values[2] = 0.0D;
		this.values[1] = 0.0D;
		this.values[9] = 0.0D;
		this.values[8] = 0.0D;
		this.values[7] = 0.0D;
		this.values[6] = 0.0D;
		this.values[14] = 0.0D;
		this.values[13] = 0.0D;
		this.values[12] = 0.0D;
		this.values[11] = 0.0D;
	}

	public final void setValues(double[] source)
	{
		for (int i = 0; i < 16; i++)
			this.values[i] = source[i];
	}

	/**
	 * Recreates the identity matrix.
	 */
	private void loadIdentity() {
		this.values[15] = 1.0D;
		this.values[10] = 1.0D;
		this.values[5] = 1.0D;
		this.values[0] = 1.0D;

		this.values[4] = 0.0D;
		this.values[3] = 0.0D;
		this.values[2] = 0.0D;
		this.values[1] = 0.0D;
		this.values[9] = 0.0D;
		this.values[8] = 0.0D;
		this.values[7] = 0.0D;
		this.values[6] = 0.0D;
		this.values[14] = 0.0D;
		this.values[13] = 0.0D;
		this.values[12] = 0.0D;
		this.values[11] = 0.0D;
	}

	/**
	 * Does a matrix translation.
	 * 
	 * @param x
	 *            The x amount to translate.
	 * @param y
	 *            The y amount to translate.
	 * @param z
	 *            The z amount to translate.
	 */
	private void translate(double x, double y, double z) {
		double[] accum = new double[16];
		double[] trans = new double[16];
		makeTranslation(trans, x, y, z);
		multiply(this.values, trans, accum);
		setValues(accum);
	}

	/**
	 * Does a rotation about the x axis.
	 * 
	 * @param angle
	 *            The amount to rotate by.
	 */
	public final void rotateX(double angle) {
		double[] accum = new double[16];
		double[] rot = new double[16];
		makeRotationX(rot, angle);
		multiply(this.values, rot, accum);
		setValues(accum);
	}

	/**
	 * Does a rotation about the y axis.
	 * 
	 * @param angle
	 *            The amount to rotate by.
	 */
	public final void rotateY(double angle) {
		double[] accum = new double[16];
		double[] rot = new double[16];
		makeRotationY(rot, angle);
		multiply(this.values, rot, accum);
		setValues(accum);
	}

	/**
	 * Does a rotation about the z axis.
	 * 
	 * @param angle
	 *            The amount to rotate by.
	 */
	public final void rotateZ(double angle) {
		double[] accum = new double[16];
		double[] rot = new double[16];
		makeRotationZ(rot, angle);
		multiply(this.values, rot, accum);
		setValues(accum);
	}

	/**
	 * Does a rotation about an axis.
	 * 
	 * @param angle
	 *            The angle to rotate by.
	 * @param axisX
	 *            The x component of the axis to rotate about.
	 * @param axisY
	 *            The y component of the axis to rotate about.
	 * @param axisZ
	 *            The z component of the axis to rotate about.
	 */
	private void rotate(double angle, double axisX, double axisY, double axisZ) {
		double[] accum = new double[16];
		double[] rot = new double[16];
		makeAxisRotation(rot, angle, axisX, axisY, axisZ);
		multiply(this.values, rot, accum);
		setValues(accum);
	}

	/**
	 * Replaces this matrix with the one makeInverse builds from source.
	 * 
	 * @param source
	 *            The double[] to build the matrix from.
	 */
	public final void setInverseOf(double[] source) {
		double[] temp = new double[16];
		makeInverse(source, temp);
		setValues(temp);
	}

	/**
	 * Transforms vec by this matrix and puts the result in result.
	 * 
	 * @param vec
	 *            The double[] to transform.
	 * @param result
	 *            The double[] to set the result in.
	 */
	public final void transform(double[] vec, double[] result) {
		double[] mat = this.values;
		double vx = vec[0];
		double vy = vec[1];
		double vz = vec[2];

		result[0] = (vx * mat[0] + vy * mat[4] + vz * mat[8] + mat[12]);
		result[1] = (vx * mat[1] + vy * mat[5] + vz * mat[9] + mat[13]);
		result[2] = (vx * mat[2] + vy * mat[6] + vz * mat[10] + mat[14]);
		result[3] = (vx * mat[3] + vy * mat[7] + vz * mat[11] + mat[15]);
	}

	/**
	 * Makes a new identity matrix.
	 * 
	 * @param mat
	 *            The double[] to set to an identity matrix.
	 */
	private static void makeIdentity(double[] mat) {
		mat[15] = 1.0D;
		mat[10] = 1.0D;
		mat[5] = 1.0D;
		mat[0] = 1.0D;
		mat[4] = 0.0D;
		mat[3] = 0.0D;
		mat[2] = 0.0D;
		mat[1] = 0.0D;
		mat[9] = 0.0D;

		mat[8] = 0.0D;
		mat[7] = 0.0D;
		mat[6] = 0.0D;
		mat[14] = 0.0D;
		mat[13] = 0.0D;
		mat[12] = 0.0D;
		mat[11] = 0.0D;
	}

	/**
	 * Builds into result a matrix with an identity upper 3x3 block, the negated
	 * x and y of vec as translation and 1 / z of vec in element 11.
	 * 
	 * @param vec The double[] to take from.
	 * @param result The double[] to set the matrix in.
	 */
	public static void makeInverse(double[] vec, double[] result) {
		result[15] = 0.0D;
		result[14] = 0.0D;
		result[13] = 0.0D;
		result[12] = 0.0D;
		result[11] = 0.0D;
		result[10] = 1.0D;
		result[9] = 0.0D;
		result[8] = 0.0D;
		result[7] = 0.0D;
		result[6] = 0.0D;
		result[5] = 1.0D;
		result[4] = 0.0D;
		result[3] = 0.0D;
		result[2] = 0.0D;
		result[1] = 0.0D;
		result[0] = 1.0D;

		result[12] = (-vec[0]);
		result[13] = (-vec[1]);
		result[11] = (1.0D / vec[2]);
	}

	/**
	 * Makes a matrix defining a translation.
	 * 
	 * @param matrix
	 *            The double[] to set to the translation matrix.
	 * @param x
	 *            The x amount to translate.
	 * @param y
	 *            The y amount to translate.
	 * @param z
	 *            The z amount to translate.
	 */
	private static void makeTranslation(double[] matrix, double x, double y, double z) {
		matrix[15] = 1.0D;
		matrix[10] = 1.0D;
		matrix[5] = 1.0D;
		matrix[0] = 1.0D;
		matrix[4] = 0.0D;
		matrix[3] = 0.0D;
		matrix[2] = 0.0D;
		matrix[1] = 0.0D;
		matrix[9] = 0.0D;
		matrix[8] = 0.0D;
		matrix[7] = 0.0D;
		matrix[6] = 0.0D;
		matrix[11] = 0.0D;
		matrix[12] = x;
		matrix[13] = y;
		matrix[14] = z;
	}

	/**
	 * Makes a matrix defining a scale.
	 * 
	 * @param matrix
	 *            The double[] to set to scale.
	 * @param x
	 *            The x amount to scale by.
	 * @param y
	 *            The y amount to scale by.
	 * @param z
	 *            The z amount to scale by.
	 */
	private static void makeScale(double[] matrix, double x, double y, double z) {
		matrix[4] = 0.0D;
		matrix[3] = 0.0D;
		matrix[2] = 0.0D;
		matrix[1] = 0.0D;
		matrix[9] = 0.0D;
		matrix[8] = 0.0D;
		matrix[7] = 0.0D;
		matrix[6] = 0.0D;
		matrix[14] = 0.0D;
		matrix[13] = 0.0D;
		matrix[12] = 0.0D;
		matrix[11] = 0.0D;
		matrix[0] = x;
		matrix[5] = y;
		matrix[10] = z;
		matrix[15] = 1.0D;
	}

	/**
	 * Makes a rotation matrix rotating about the x axis.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param angle
	 *            The angle to rotate.
	 */
	public static void makeRotationX(double[] matrix, double angle) {
		matrix[15] = 1.0D;
		matrix[0] = 1.0D;
		matrix[4] = 0.0D;
		matrix[3] = 0.0D;
		matrix[2] = 0.0D;
		matrix[1] = 0.0D;
		matrix[8] = 0.0D;
		matrix[7] = 0.0D;
		matrix[14] = 0.0D;
		matrix[13] = 0.0D;
		matrix[12] = 0.0D;
		matrix[11] = 0.0D;
		matrix[5] = Math.cos(angle);
		matrix[6] = (-Math.sin(angle));
		matrix[9] = (-matrix[6]);
		matrix[10] = matrix[5];
	}

	/**
	 * Makes a rotation matrix rotating about the y axis.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param angle
	 *            The angle to rotate.
	 */
	public static void makeRotationY(double[] matrix, double angle) {
		matrix[0] = Math.cos(angle);
		matrix[2] = Math.sin(angle);
		matrix[8] = (-matrix[2]);
		matrix[10] = matrix[0];
		matrix[7] = 0.0D;
		matrix[6] = 0.0D;
		matrix[4] = 0.0D;
		matrix[3] = 0.0D;
		matrix[1] = 0.0D;
		matrix[14] = 0.0D;
		matrix[12] = 0.0D;
		matrix[13] = 0.0D;
		matrix[11] = 0.0D;
		matrix[9] = 0.0D;
		matrix[15] = 1.0D;
		matrix[5] = 1.0D;
	}

	/**
	 * Makes a rotation matrix for the roll of a view looking along y, which is a
	 * rotation about the y axis.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param angle
	 *            The angle to rotate.
	 */
	public static void makeRollRotation(double[] matrix, double angle) {
		makeRotationY(matrix, angle);
	}

	/**
	 * Makes a rotation matrix for the pitch of a view looking along y, which is a
	 * rotation about the x axis.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param angle
	 *            The angle to rotate.
	 */
	public static void makePitchRotation(double[] matrix, double angle) {
		makeRotationX(matrix, angle);
	}

	/**
	 * Makes a rotation matrix rotating about the z axis.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param angle
	 *            The angle to rotate.
	 */
	private static void makeRotationZ(double[] matrix, double angle) {
		matrix[0] = Math.cos(angle);
		matrix[1] = Math.sin(angle);
		matrix[4] = (-matrix[1]);
		matrix[5] = matrix[0];
		matrix[8] = 0.0D;
		matrix[7] = 0.0D;
		matrix[6] = 0.0D;
		matrix[3] = 0.0D;
		matrix[2] = 0.0D;
		matrix[14] = 0.0D;
		matrix[13] = 0.0D;
		matrix[12] = 0.0D;
		matrix[11] = 0.0D;
		matrix[9] = 0.0D;
		matrix[15] = 1.0D;
		matrix[10] = 1.0D;
	}

	/**
	 * Makes a rotation matrix rotating about an axis.
	 * 
	 * @param matrix
	 *            The double[] to set to axis rotation matrix.
	 * @param angle
	 *            The angle to rotate.
	 * @param axisX
	 *            The x component of the axis to rotate about.
	 * @param axisY
	 *            The y component of the axis to rotate about.
	 * @param axisZ
	 *            The z component of the axis to rotate about.
	 */
	private static void makeAxisRotation(double[] matrix, double angle, double axisX, double axisY, double axisZ) {
		double vlen = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
		double n1;
		double n2;
		double n3;
		if (vlen == 0.0D) {
			n1 = 1.0D;
			n2 = 0.0D;
			n3 = 0.0D;
		} else if (vlen == 1.0D) {
			n1 = axisX;
			n2 = axisY;
			n3 = axisZ;
		} else {
			n1 = axisX / vlen;
			n2 = axisY / vlen;
			n3 = axisZ / vlen;
		}

		double ca = Math.cos(angle);
		double cb = 1.0D - ca;
		double sa = Math.sin(angle);
		matrix[14] = 0.0D;
		matrix[13] = 0.0D;
		matrix[12] = 0.0D;
		matrix[11] = 0.0D;
		matrix[7] = 0.0D;
		matrix[3] = 0.0D;
		matrix[15] = 1.0D;
		matrix[0] = (n1 * n1 * cb + ca);
		matrix[1] = (n2 * n1 * cb + n3 * sa);
		matrix[2] = (n1 * n3 * cb - n2 * sa);
		matrix[4] = (n1 * n2 * cb - n3 * sa);
		matrix[5] = (n2 * n2 * cb + ca);
		matrix[6] = (n2 * n3 * cb + n1 * sa);
		matrix[8] = (n1 * n3 * cb + n2 * sa);
		matrix[9] = (n2 * n3 * cb - sa * n1);
		matrix[10] = (ca + n3 * n3 * cb);
	}

	/**
	 * Makes a rotation matrix rotating.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param degrees
	 *            The angle to rotate.
	 * @param axisX
	 *            The x component of the axis to rotate about.
	 * @param axisY
	 *            The y component of the axis to rotate about.
	 * @param axisZ
	 *            The z component of the axis to rotate about.
	 */
	private void makeAxisRotationDegrees(double[] matrix, double degrees, double axisX, double axisY, double axisZ) {
		makeAxisRotation(matrix, Math.PI * degrees / 180.0D, axisX, axisY, axisZ);
	}

	/**
	 * Makes a rotation matrix rotating about the x axis.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param degrees
	 *            The angle to rotate.
	 */
	private void makeRotationXDegrees(double[] matrix, double degrees) {
		makeRotationX(matrix, Math.PI * degrees / 180.0D);
	}

	/**
	 * Makes a rotation matrix rotating about the z axis.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param degrees
	 *            The angle to rotate.
	 */
	private void makeRotationZDegrees(double[] matrix, double degrees) {
		makeRotationZ(matrix, Math.PI * degrees / 180.0D);
	}

	/**
	 * Makes a rotation matrix rotating about the y axis.
	 * 
	 * @param matrix
	 *            The double[] to set to rotation matrix.
	 * @param degrees
	 *            The angle to rotate.
	 */
	private void makeRotationYDegrees(double[] matrix, double degrees) {
		makeRotationY(matrix, Math.PI * degrees / 180.0D);
	}

	/**
	 * Multiplies ma by mb and puts the result in mc.
	 * 
	 * @param ma
	 *            The double[] to multiply by mb.
	 * @param mb
	 *            The double[] to mutliply ma by.
	 * @param mc
	 *            The double[] to put the result in.
	 */
	public static void multiply(double[] ma, double[] mb, double[] mc) {
		mc[0] = (ma[0] * mb[0] + ma[4] * mb[1] + ma[8] * mb[2] + ma[12] * mb[3]);

		mc[1] = (ma[1] * mb[0] + ma[5] * mb[1] + ma[9] * mb[2] + ma[13] * mb[3]);

		mc[2] = (ma[2] * mb[0] + ma[6] * mb[1] + ma[10] * mb[2] + ma[14] * mb[3]);

		mc[3] = (ma[3] * mb[0] + ma[7] * mb[1] + ma[11] * mb[2] + ma[15] * mb[3]);

		mc[4] = (ma[0] * mb[4] + ma[4] * mb[5] + ma[8] * mb[6] + ma[12] * mb[7]);

		mc[5] = (ma[1] * mb[4] + ma[5] * mb[5] + ma[9] * mb[6] + ma[13] * mb[7]);

		mc[6] = (ma[2] * mb[4] + ma[6] * mb[5] + ma[10] * mb[6] + ma[14] * mb[7]);

		mc[7] = (ma[3] * mb[4] + ma[7] * mb[5] + ma[11] * mb[6] + ma[15] * mb[7]);

		mc[8] = (ma[0] * mb[8] + ma[4] * mb[9] + ma[8] * mb[10] + ma[12] * mb[11]);

		mc[9] = (ma[1] * mb[8] + ma[5] * mb[9] + ma[9] * mb[10] + ma[13] * mb[11]);

		mc[10] = (ma[2] * mb[8] + ma[6] * mb[9] + ma[10] * mb[10] + ma[14] * mb[11]);

		mc[11] = (ma[3] * mb[8] + ma[7] * mb[9] + ma[11] * mb[10] + ma[15] * mb[11]);

		mc[12] = (ma[0] * mb[12] + ma[4] * mb[13] + ma[8] * mb[14] + ma[12] * mb[15]);

		mc[13] = (ma[1] * mb[12] + ma[5] * mb[13] + ma[9] * mb[14] + ma[13] * mb[15]);

		mc[14] = (ma[2] * mb[12] + ma[6] * mb[13] + ma[10] * mb[14] + ma[14] * mb[15]);

		mc[15] = (ma[3] * mb[12] + ma[7] * mb[13] + ma[11] * mb[14] + ma[15] * mb[15]);
	}

	/**
	 * Divides vector by it's w component.
	 * 
	 * @param vector
	 *            The double[] to divide by it's w component.
	 */
	public static void divideByW(double[] vector) {
		vector[0] /= vector[3];
		vector[1] /= vector[3];
		vector[2] /= vector[3];
		vector[3] = 1.0D;
	}

	private static void doNothing() {
	}

	private static void transformPoint(double[] matrix, double[] point, double[] result) {
		double ax = point[0];
		double ay = point[1];
		double az = point[2];
		result[0] = (ax * matrix[0] + ay * matrix[4] + az * matrix[8] + matrix[12]);
		result[1] = (ax * matrix[1] + ay * matrix[5] + az * matrix[9] + matrix[13]);
		result[2] = (ax * matrix[2] + ay * matrix[6] + az * matrix[10] + matrix[14]);
		result[3] = (ax * matrix[3] + ay * matrix[7] + az * matrix[11] + matrix[15]);
	}

	private void copyValues(double[] target) {
		if (target.length != this.values.length)
			throw new IllegalArgumentException(
					"Provided Matrix has to have 16 fields (has " + target.length + ")");
		for (int i = 0; i < target.length; i++) {
			target[i] = this.values[i];
		}
	}

	private void multiplyBy(double[] other) {
		double[] accum = new double[16];
		multiply(this.values, other, accum);
		setValues(accum);
	}
}
