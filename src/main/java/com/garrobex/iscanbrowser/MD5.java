package com.garrobex.iscanbrowser;

/**
 * MD5 message digest (RFC 1321) whose four chaining words start from a caller-chosen state
 * instead of the standard constants. Bytes are carried as shorts holding 0..255.
 */
public class MD5 {

	private MD5State state;

	private static final int[] S = {
		7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
		4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
		6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

	private static final int[] K = new int[64];

	static {
		// K[i] = floor(2^32 * |sin(i + 1)|)
		for( int i = 0; i < 64; i++ )
			K[i] = (int)(long)Math.floor( Math.abs( Math.sin( i + 1 ) ) * 4294967296.0 );
	}

	/**
	 * initState must hold at least four words.
	 */
	public MD5( int[] initState )
	{
		Init( initState );
	}

	/**
	 * Starts a new digest from the given four words.
	 */
	public void Init( int[] initState )
	{
		state = new MD5State( initState );
	}

	/**
	 * Adds the first len entries of buf, each taken as one byte (low 8 bits).
	 */
	public void Update( short[] buf, int len )
	{
		for( int i = 0; i < len; i++ )
		{
			int index = (int)( state.count & 0x3F );
			state.buffer[index] = (short)( buf[i] & 0xFF );
			state.count++;
			if( index == 63 )
				transform( state.buffer );
		}
	}

	/**
	 * Pads, appends the bit length and returns the 16 digest bytes. The state must be set again
	 * with Init before the next digest.
	 */
	public short[] Final()
	{
		long bits = state.count << 3;
		short[] pad = new short[1];
		pad[0] = 0x80;
		Update( pad, 1 );
		pad[0] = 0;
		while( ( state.count & 0x3F ) != 56 )
			Update( pad, 1 );
		short[] len = new short[8];
		for( int i = 0; i < 8; i++ )
			len[i] = (short)( ( bits >>> ( 8 * i ) ) & 0xFF );
		Update( len, 8 );

		short[] digest = new short[16];
		for( int i = 0; i < 4; i++ )
			for( int j = 0; j < 4; j++ )
				digest[i * 4 + j] = (short)( ( state.state[i] >>> ( 8 * j ) ) & 0xFF );
		return digest;
	}

	private void transform( short[] block )
	{
		int[] x = new int[16];
		for( int i = 0; i < 16; i++ )
			x[i] = ( block[i * 4] & 0xFF ) | ( ( block[i * 4 + 1] & 0xFF ) << 8 )
				| ( ( block[i * 4 + 2] & 0xFF ) << 16 ) | ( ( block[i * 4 + 3] & 0xFF ) << 24 );

		int a = state.state[0];
		int b = state.state[1];
		int c = state.state[2];
		int d = state.state[3];

		for( int i = 0; i < 64; i++ )
		{
			int f;
			int g;
			if( i < 16 ) {
				f = ( b & c ) | ( ~b & d );
				g = i;
			}
			else if( i < 32 ) {
				f = ( d & b ) | ( ~d & c );
				g = ( 5 * i + 1 ) & 15;
			}
			else if( i < 48 ) {
				f = b ^ c ^ d;
				g = ( 3 * i + 5 ) & 15;
			}
			else {
				f = c ^ ( b | ~d );
				g = ( 7 * i ) & 15;
			}
			int t = d;
			d = c;
			c = b;
			b = b + Integer.rotateLeft( a + f + K[i] + x[g], S[i] );
			a = t;
		}

		state.state[0] += a;
		state.state[1] += b;
		state.state[2] += c;
		state.state[3] += d;
	}
}
