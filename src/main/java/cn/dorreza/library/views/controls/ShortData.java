/*
 * Wraps a short array in an object that keeps the caller's array itself, not a copy.
 */
package cn.dorreza.library.views.controls;

public class ShortData {
	public ShortData(short[] arr) {
		data = arr;
	}
	
	public short[] data;
}
