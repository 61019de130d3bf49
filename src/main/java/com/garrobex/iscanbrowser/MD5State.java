/*
 * Holds four int state words, a 64-slot short buffer and a long counter; the copy constructor
 * duplicates every entry so copy and original change independently.
 */
package com.garrobex.iscanbrowser;

public class MD5State {
	/**
	 * i needs at least four entries, and only the first four are read.
	 */
	public MD5State( int[] i )
	{
		buffer = new short[64];
		count = 0;
		state = new int[4];
		state[0] = i[0];
		state[1] = i[1];
		state[2] = i[2];
		state[3] = i[3];
	}
	
	public MD5State( MD5State that )
	{
		this( that.state );
		for( int i = 0; i < buffer.length; i++ )
			buffer[i] = that.buffer[i];
		
		for( int i = 0; i < state.length; i++ )
			state[i] = that.state[i];
			
		count = that.count;
	}
	
	short[] buffer;
	int[] state;
	long count;

}
