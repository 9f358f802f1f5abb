/*
 * Element kinds an array may store: logic, numeric, complex, string or object.
 */
package unnamed;

public enum ArrayType
{
	LOGIC,
	BYTE,
	UNSIGNED_BYTE,
	SHORT,
	INT,
	LONG,
	FLOAT,
	DOUBLE,
	COMPLEX_FLOAT,
	COMPLEX_DOUBLE,
	STRING,
	OBJECT
}
