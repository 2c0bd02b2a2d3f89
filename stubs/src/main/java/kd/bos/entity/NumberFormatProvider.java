// Stand-in for the platform's number format settings handed to an export.
package kd.bos.entity;

public class NumberFormatProvider {
}
