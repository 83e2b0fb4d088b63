package Valvanor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Implementation of the RSA cryptographic algorithms.
 * "EME-PKCS1-v1_5" block formatting according to PKCS#1 version 1.5. 
 */
class Crypto 
{
	/** RSA public key used by this class. */
	public PublicKey PublicKey;
	/** RSA private key used by this class. */
	public PrivateKey PrivateKey;
	
	/** Default constructor for crypto object. */
	public Crypto() 
	{
	}
	
    /**
     * Generate key pair for this object.<br>
     * The key values are stored internally in the class and can be read 
     * or written with the get/set methods.
     */
    protected void generateKeyPair() throws ModuleException 
    {
        try 
        {
            // Generate a 2048-bit RSA key pair
            KeyPairGenerator kpg;
            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(RSA_KEYSIZE);
            KeyPair keys = kpg.generateKeyPair();
            PublicKey = keys.getPublic();
            // Both key fields are replaced together, so a key set earlier through setPublicKey or
            // setPrivateKey is lost.
            PrivateKey  = keys.getPrivate();
        } 
        catch (NoSuchAlgorithmException inerror) 
        {
            throw new ModuleException( "Crypto", "generateKeyPair: RSA not supported" );
        }
    }
    
    /**
     * Transforms a hexadecimal string to a public key object.
     * This object can be used to verify Valvanor message signatures.<br>
     * The key is internally stored in the class.
     * @param hexString contains the hexadecimal encoded pulic RSA key.
     */
    protected void setPublicKey( String hexString ) throws ModuleException
    {
        String [] keyData;
        RSAPublicKeySpec  specKey;
        KeyFactory  keyFactory;
        
        keyData = readPKCS1( hexString );

        // A missing element is null here, and the BigInteger constructor fails on it.
        specKey = new RSAPublicKeySpec ( new BigInteger( keyData[0], 16 ), new BigInteger( keyData[1], 16 ) );
        
        try
        {
            keyFactory = KeyFactory.getInstance("RSA");
            // Replaces the PublicKey field. verify calls this on every run with the key it is
            // given.
            PublicKey = keyFactory.generatePublic(specKey);
        }
        catch (NoSuchAlgorithmException inerror)
        {
            throw new ModuleException( "Crypto", "setPublicKey: RSA not supported" );                
        }
        catch (InvalidKeySpecException inerror)
        {
            throw new ModuleException( "Crypto", "setPublicKey: Key format not supported" );            
        }        
        
    }
        
    /**
     * Transforms a hexadecimal string to a private key object.
     * This object can be used to sign Valvanor messages.<br>
     * The key is internally stored in the class.
     * @param hexString contains the hexadecimal encoded private RSA key.
     */
    public void setPrivateKey( String hexString ) throws ModuleException
    {
        String [] keyData;
        RSAPrivateCrtKeySpec  specKey;
        KeyFactory  keyFactory;
        
        keyData = readPKCS1( hexString );

        // Index 0 holds the version field and is not used.
        specKey = new RSAPrivateCrtKeySpec ( 
                new BigInteger ( keyData[1], 16 ), //modul
                new BigInteger ( keyData[2], 16 ), //public exponent
                new BigInteger ( keyData[3], 16 ), //private exponent
                new BigInteger ( keyData[4], 16 ), //prime p
                new BigInteger ( keyData[5], 16 ), //prime q
                new BigInteger ( keyData[6], 16 ), //prime exp p
                new BigInteger ( keyData[7], 16 ), //prime exp1 q
                new BigInteger ( keyData[8], 16 )  //Crt coefficient    
        );
        
        try
        {
            keyFactory = KeyFactory.getInstance("RSA");
            // sign calls this on every run, so PrivateKey holds the key of the most recent
            // signature or setPrivateKey call.
            PrivateKey = keyFactory.generatePrivate(specKey);
        }
        catch (NoSuchAlgorithmException inerror)
        {
            throw new ModuleException( "Crypto", "setPrivateKey: RSA not supported" );                
        }
        catch (InvalidKeySpecException inerror)
        {
            throw new ModuleException( "Crypto", "setPrivateKey: Key format not supported" );            
        }    
    }
        
    /**
     * Creates a hexadecimal string which contains the encrypted signature.
     * @param data is the string which should be signed.
     * @param hexPrivateKey contains the hexadecimal encoded private RSA key.
     * @return the signature.
     */
    protected String sign(String data, String hexPrivateKey) throws ModuleException 
    {        
        //encrypt
        try 
        {
            // Sign
            setPrivateKey( hexPrivateKey );

            // The UTF-8 bytes are widened one by one into chars through ISO-8859-1 and then
            // written as UTF-16LE, so each UTF-8 byte is hashed as that byte followed by 0x00. For
            // example "é" is UTF-8 C3 A9 and is hashed as C3 00 A9 00. verify must apply the same
            // conversion or no signature will match.
            String text = new String( data.getBytes( "UTF-8" ), "ISO-8859-1" );
            byte [] dataLE = text.getBytes( "UTF-16LE" );
            
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(dataLE);
            byte[] hash = md.digest();

            // Encrypt hash
            byte[] signature;
            // The 20-byte SHA-1 hash is padded to the input block size of the key, which is 255
            // bytes for a 2048-bit key.
            signature = RSAencodeBlock( hash, PrivateKey );
                        
            return Utils.byteArrayToHex( signature );
        }
        catch (NoSuchAlgorithmException inerror) 
        {
            throw new ModuleException( "Crypto", "sign: RSA not supported" );        
        }
        catch (InvalidKeySpecException inerror)
        {
            throw new ModuleException( "Crypto", "sign: key format not supported" );         
        }
        catch (UnsupportedEncodingException inerror)
        {
            throw new ModuleException( "Crypto", "sign: UTF-16LE encoding not supported" );         
        }
    }
    
    /**
     * Verifies the signature.
     * @param data is the plain text of the message
     * @param hexPublicKey is the verification key in hexadecimal format.
     * @param signature is the hex encoded string of the signature.
     * @return true, if verification was successfull; false if not.
     */
    protected boolean verify(   String data, 
            String hexPublicKey, 
            String signature ) throws ModuleException 
    {    
        // setPublicKey runs outside the try, so a malformed key raises ModuleException instead of
        // returning false.
        setPublicKey( hexPublicKey );
        try 
        {            	
        	//generate hash
            String text = new String( data.getBytes( "UTF-8" ), "ISO-8859-1" );            
            byte [] dataLE = text.getBytes( "UTF-16LE" );
            
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(dataLE);
            byte[] hash = md.digest();
            
            //decrypt
            byte[] block, sign;
            block = Utils.HexToByteArray( signature );
            sign = RSAdecodeBlock( block, PublicKey );
                        
            //compare
            if ( sign.length != hash.length ) return false;
            for ( int i = 0; i < hash.length; i++ )
                if ( sign[ i] != hash[i] ) return false;
            
            return true;
        }
        catch ( ModuleException ignore )
        {
        	// Any ModuleException from decoding the block or checking its padding counts as a
        	// failed verification.
        	return false;
        }
        catch (NoSuchAlgorithmException inerror) 
        {
            throw new ModuleException( "Crypto", "verify: RSA not supported" );        
        }
        catch (InvalidKeySpecException inerror)
        {
            throw new ModuleException( "Crypto", "verify: key format not supported" );         
        }
        catch (UnsupportedEncodingException inerror)
        {
            throw new ModuleException( "Crypto", "verify: UTF-16LE encoding not supported" );         
        }
    }
    
    /** Returns the length field of a ASN.1 byte field which can be 1 or 2 bytes long. */
    private static int getASN1FieldSize( ByteArrayInputStream in ) throws ModuleException
    {
        int sizeField;
        // Handles the short form (length below 0x80) and the long form with one or two length
        // bytes. For example, 82 01 01 gives (0x01 << 8) + 0x01 = 257. Three or more length bytes
        // are refused.
        int sizeTag = in.read();
        if ( ( sizeTag & 0x80 ) == 0x00 )
            sizeField = sizeTag & 0x7F;  //simple size
        else
        {
            int sizeBytes = sizeTag & 0x7F; //more than 127 bytes => multiple byte length field
            if ( sizeBytes > 2 ) 
                throw new ModuleException( "Crypto" , "Size to big, not supported" );
            sizeField = in.read();
            if ( sizeBytes == 2 )  
                sizeField = ( sizeField << 8 ) + in.read();
        }
        return sizeField;
    }

    /** Read the key elements from a PKCS.#1 encoded ASN.1 structure.
     * @param PKCS1 is the hexadecimal representation of the key.
     * @return an array which hold all numeric values for the key.<br>
     * The order of the fields for a public key is:<br>
     * modulus, public exponent<br>
     * The order of the fields for a private key is:<br>
     * version, modulus, public exponent, private exponent, prime p, prime q,<br>
     * prime exponent p, prime exponent q, crt coefficient.<br>
     * Every returned array element is in hexadecimal format.
     * @throws ModuleException if the PKCS.#1 field has invalid format. 
     */
    private static String [] readPKCS1( String PKCS1 ) throws ModuleException
    {
        try
        {
            int resultCount = 0;
            byte[] encKey = Utils.HexToByteArray( PKCS1 );
            ByteArrayInputStream in = new ByteArrayInputStream( encKey );
            // At most ten INTEGER values are kept, and slots not filled stay null. Callers index
            // by position: for a public key, [0] is the modulus and [1] the exponent; for a
            // private key, [0] is the version and [1]..[8] are the key parts.
            String [] result = new String[10];
            
            //read SEQUENCE
            int tagByte, tag, sizeSequence;
            tagByte = in.read();
            // Only the low five tag bits are compared, so the constructed SEQUENCE tag 0x30
            // matches ASN1_TYPE_SEQUENCE 0x10.
            tag = tagByte & 0x1F;
            if (  tag != ASN1_TYPE_SEQUENCE )
                throw new ModuleException( "readPKCS1", "Expected SEQUENCE not found" );
            // The sequence length is only checked against the bytes left. The loop below reads to
            // the end of the input, not to the end of the sequence.
            sizeSequence = getASN1FieldSize( in );
            if ( sizeSequence > in.available()  )
                throw new ModuleException( "readPKCS1", "LENGTH is longer than rest of data" );

            
            int fieldTag;
            //read list of INTEGERS
            while ( in.available() > 0 )
            {
                fieldTag = in.read();
                // Zero tag bytes between fields are skipped.
                if ( ( fieldTag & 0x1F ) == ASN1_TYPE_NIL ) continue;
                if ( ( fieldTag & 0x1F ) != ASN1_TYPE_INTEGER )
                    throw new ModuleException( "readPKCS1", "Unknown type, INTEGER expected" );

                int fieldSize = getASN1FieldSize( in );
                if ( fieldSize > in.available() )
                    throw new ModuleException( "readPKCS1", "Field size is longer than rest of data" );
                
                byte[] fieldValue = null;                
                // INTEGERs of length 0 are skipped without taking a slot, so they shift the
                // positions of later values.
                if ( fieldSize > 0 )
                {                
                    fieldValue = new byte[fieldSize];
                    in.read( fieldValue );                                                                                    
                    //store result in fields
                    if ( resultCount == result.length )
                        throw new ModuleException( "readPKCS1", "To many elements!" );                
                    // Stored as hex text. setPublicKey and setPrivateKey parse it with BigInteger
                    // radix 16, as a non-negative number.
                    result[ resultCount ] =  Utils.byteArrayToHex( fieldValue );
                    resultCount++;
                }
            }
            return result;
        }
        catch ( IOException inerror )
        {
            throw new ModuleException( "Crypto", "readPKCS1: IO error" );
        }
    }
    
    /** Append a value to the stringbuffer so that is accepted as PKCS.#1 field. */
    private void appendASN1Field( String hexStr, StringBuffer out )
    {
	    // BigInteger.toString(16) drops leading zeros and may give an odd number of digits. For
	    // example, 65537 becomes "10001" and is written as "010001", giving the field 02 03 01 00
	    // 01.
	    if ( ( hexStr.length() % 2 ) == 1 ) 
            hexStr = "0" + hexStr;
        int fieldSize = hexStr.length() / 2;
        out.append( Utils.ByteToHex( ASN1_TYPE_INTEGER ) );
        out.append( getASN1SizeField( fieldSize ) );
        out.append( hexStr );
    } 
    
    /** Returns the hex length field of a ASN.1 byte field: 1 byte up to 127, else 0x81 or 0x82 and 1 or 2 bytes. */
    private static String getASN1SizeField( int size )
    {
        // Short form up to 127. 200 is written as 0x81 0xC8, and 257 as 0x82 0x01 0x01. Sizes from
        // 0x10000 upward do not fit the two-byte form.
        if ( size < 0x80 )
            return Utils.ByteToHex( size );
        if ( size < 0x100 )
            return "81" + Utils.ByteToHex( size );
        return "82" + Utils.ByteToHex( size >> 8 & 0xFF ) + Utils.ByteToHex( size & 0xFF );
    }
    
    /** Returns the public key in PKCS.#1 format. */ 
    protected String getPublicKeyPKCS1() throws ModuleException
    {
        try
        {
            if ( PublicKey == null ) 
                throw new ModuleException( "Crypto" , "getPublicKeyPKCS1: PublicKey not set" );
                
            StringBuffer out = new StringBuffer();
            
            KeyFactory  factory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec keySpec = factory.getKeySpec(PublicKey, RSAPublicKeySpec.class);

            appendASN1Field( keySpec.getModulus().toString( 16 ), out );
            appendASN1Field( keySpec.getPublicExponent().toString( 16 ), out );

            // out holds hex digits, two per byte, so half its length is the byte length of the
            // sequence content.
            int totalSize = out.length() / 2;
            // 0x30 is the SEQUENCE tag that readPKCS1 checks on input.
            return "30" + getASN1SizeField( totalSize ) + out.toString();
        } 
        catch ( NoSuchAlgorithmException inerror ) 
        {
            throw new ModuleException( "Crypto", "verify: RSA not supported" );        
        }
        catch ( InvalidKeySpecException inerror )
        {
            throw new ModuleException( "Crypto", "verify: Key format not supported" );         
        }
    }

    /** Returns the private key in PKCS.#1 format. */ 
    protected String getPrivateKeyPKCS1() throws ModuleException
    {
        try
        {
            if ( PrivateKey == null ) 
                throw new ModuleException( "Crypto" , "getPrivateKeyPKCS1: PrivateKey not set" );
            
            StringBuffer out = new StringBuffer();
            
            KeyFactory  factory = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKeySpec keySpec = factory.getKeySpec(PrivateKey, RSAPrivateCrtKeySpec.class);

            // The version field is encoded as 02 01 00. readPKCS1 returns it at index 0, which is
            // why setPrivateKey starts at index 1.
            appendASN1Field( "00", out );   //version
            appendASN1Field( keySpec.getModulus().toString( 16 ), out );
            appendASN1Field( keySpec.getPublicExponent().toString( 16 ), out );
            appendASN1Field( keySpec.getPrivateExponent().toString( 16 ), out );
            appendASN1Field( keySpec.getPrimeP().toString( 16 ), out );
            appendASN1Field( keySpec.getPrimeQ().toString( 16 ), out );
            appendASN1Field( keySpec.getPrimeExponentP().toString( 16 ), out );
            appendASN1Field( keySpec.getPrimeExponentQ().toString( 16 ), out );
            appendASN1Field( keySpec.getCrtCoefficient().toString( 16 ), out );

            int totalSize = out.length() / 2;
            // For a 2048-bit key the content is longer than 255 bytes, so the length is written in
            // the two-byte 0x82 form.
            return "30" + getASN1SizeField( totalSize ) + out.toString();
        } 
        catch (NoSuchAlgorithmException inerror) 
        {
            throw new ModuleException( "Crypto", "getPrivateKeyPKCS1: RSA not supported" );        
        }
        catch (InvalidKeySpecException inerror)
        {
            throw new ModuleException( "Crypto", "getPrivateKeyPKCS1: key format not supported" );         
        }
    }
    
    //------------------------------ private methods and helper functions ---------------
    
    private static final int RSA_KEYSIZE = 2048;
    private static final int ASN1_TYPE_NIL = 0x00;
    private static final int ASN1_TYPE_INTEGER = 0x02;
    private static final int ASN1_TYPE_NULL = 0x05;
    private static final int ASN1_TYPE_SEQUENCE = 0x10;
    
    /** flag for crypto engine initialization. True means encryption; false means decryption */
    private boolean	forEncryption = true;
    /** stores the size of an input block to the crypto operation. This is used after encryption or decryption */
    private int InputBlockSize;
    /** stores the size of an output block to the crypto operation. This is used after encryption or decryption */
    private int OutputBlockSize;
    /** header length of PKCS.#1 block */
    private final int PKCS1_HEADER_LENGTH = 11;
    /** padding type for signatures */
    private final int PKCS1_PADDING_TYPE1 = 1;
    /** padding type for encryption */
    private final int PKCS1_PADDING_TYPE2 = 2;

    /** initilize the RSA crypto engine 
     * @throws ModuleException if the input data size does not correspond to the modulus size */
    private void checkBlockSize( int bitsize, byte[] input ) throws ModuleException
    {
        if (forEncryption) 
        {
            // For a 2048-bit modulus, (2048 + 7) / 8 = 256. Encryption takes a 255-byte padded
            // block and yields 256 bytes. Decryption takes up to 256 bytes and expects 255 once
            // the sign byte is removed.
            OutputBlockSize = ((bitsize + 7) / 8);
            InputBlockSize = (OutputBlockSize - 1);
        } 
        else 
        {    
            OutputBlockSize = (((bitsize + 7) / 8) - 1);
            InputBlockSize = (OutputBlockSize + 1);
        }
        // Input may exceed InputBlockSize by one byte only if the top bit of that first byte is
        // clear. Anything longer is rejected.
        if ( input.length > InputBlockSize + 1 )
            throw new ModuleException( "Crypto", "setBlockSize: input to large for RSA operation" );
        if ( input.length == InputBlockSize + 1 && (input[0] & 0x80 ) != 0 )
            throw new ModuleException( "Crypto", "setBlockSize: input to large for RSA operation" );
    }


    /** Add a PKCS.#1 padding information to the input block. */
    private byte[] addPKCS1Padding( byte[] data, int blocksize, int paddingType )
    {
        SecureRandom rand = new SecureRandom();
        byte[] block = new byte[blocksize];
        switch ( paddingType )
        {
        case PKCS1_PADDING_TYPE1:
            block[0] = PKCS1_PADDING_TYPE1;
            break;
        case PKCS1_PADDING_TYPE2:
            block[0] = PKCS1_PADDING_TYPE2;
            break;
        }
        //
        // a zero byte marks the end of the padding, so all
        // the pad bytes must be non-zero.
        //
        int i;
        // Pad bytes go at indexes 1 up to blocksize - data.length - 2, and the loop stops on the
        // separator index, so data must be at least two bytes shorter than blocksize. With
        // blocksize 255 and a 20-byte SHA-1 hash, this writes 233 pad bytes at 1..233, the zero at
        // 234 and the hash at 235..254.
        for (i = 1; i != block.length - data.length - 1; i++) 
        {
            if ( paddingType == PKCS1_PADDING_TYPE1 )
                block[i] = (byte)0xff;
            else        
                while ((block[i] = (byte)rand.nextInt()) == 0) {}
        }
        block[i] = 0;        
        System.arraycopy(data, 0, block, block.length - data.length, data.length);
        return block;
    }    

    /** Check for PKCS.#1 padding information and remove the padding. 
     * @throws ModuleException if the block is not a type 1 block padded with 0xFF bytes or if the block is too short to be valid */
    private byte[] checkPKCS1Padding( byte[] data, int blocksize ) throws ModuleException
    {
        if ( data.length < blocksize ) 
            throw new ModuleException( "Crypto", "checkPKCS1PaddingType1: block truncated" );
        if ( data[0] != PKCS1_PADDING_TYPE1 ) 
            throw new ModuleException( "Crypto", "checkPKCS1PaddingType1: unknown block type" );

        int i;
        for ( i = 1; i < data.length; i++ )
        {	
            if (data[i] == 0)
                break;
            if (data[i] != (byte)0xff)
                throw new ModuleException( "Crypto", "checkPKCS1PaddingType1: invalid padding" );
        }
        i++; // Increase by one byte because of zero byte.
        // The data must start at index 11 or later. That means at least nine 0xFF bytes between
        // the type byte and the zero separator, and at least one data byte after it. A block with
        // no zero byte leaves i past the end and is also rejected here.
        if ( i < data.length && i >= PKCS1_HEADER_LENGTH)
        {
            byte[] result = new byte[data.length - i];                                                
            System.arraycopy(data, i, result, 0, result.length);
            return result;
        }
        throw new ModuleException( "Crypto", "checkPKCS1PaddingType1: no data in block" );            
    }

    /** Add PKCS.#1 padding, encrypts the data with the private key and returns the result. */
    protected byte[] RSAencodeBlock( byte[] in, Key key) throws ModuleException, NoSuchAlgorithmException , InvalidKeySpecException
    {

        // Signing uses the CRT parameters of the private key. A key that KeyFactory cannot turn
        // into an RSAPrivateCrtKeySpec ends in InvalidKeySpecException below.
        if ( ! ( key instanceof PrivateKey ) ) 
            throw new ModuleException( "Crypto", "decodeBlock: need private key" );

        KeyFactory  factory = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKeySpec crtKey = factory.getKeySpec(key, RSAPrivateCrtKeySpec.class);

        // checkBlockSize reads this flag, so it must be set before that call. The block sizes it
        // stores are then used by the padding and output steps of this same call.
        forEncryption = true;  //init encryption
        checkBlockSize( crtKey.getModulus().bitLength(), in );
        byte[] block = addPKCS1Padding( in, InputBlockSize, PKCS1_PADDING_TYPE1 ); //encode

        //convert to big integer
        BigInteger input = new BigInteger( 1, block );
        //do private encryption
        BigInteger p = crtKey.getPrimeP();
        BigInteger q = crtKey.getPrimeQ();
        BigInteger dP = crtKey.getPrimeExponentP();
        BigInteger dQ = crtKey.getPrimeExponentQ();
        BigInteger qInv = crtKey.getCrtCoefficient();

        BigInteger mP, mQ, h, m;
        // mP = ((input mod p) ^ dP)) mod p
        mP = (input.remainder(p)).modPow(dP, p);
        // mQ = ((input mod q) ^ dQ)) mod q
        mQ = (input.remainder(q)).modPow(dQ, q);
        // h = qInv * (mP - mQ) mod p
        h = mP.subtract(mQ);
        h = h.multiply(qInv);
        h = h.mod(p);               // mod (in Java) returns the positive residual
        // m = h * q + mQ
        m = h.multiply(q);
        m = m.add(mQ); 

        byte[] output = m.toByteArray();
        // toByteArray adds a 0x00 sign byte when the top bit of the value is set. For example, a
        // 2048-bit result starting with 0x9A comes back as 257 bytes. That byte is dropped only
        // when the array is longer than OutputBlockSize.
        if ( output[0] == 0 )
        {   //strip the leading sign byte of the two's complement representation
            if ( output.length > OutputBlockSize )
            {
                byte[] tmp = new byte[ output.length - 1 ];
                System.arraycopy( output, 1, tmp, 0, tmp.length );
                return tmp;
            }
        }
        // A result with leading zero bytes is shorter than the modulus. Every signature leaves
        // here at the fixed length OutputBlockSize, which is 256 bytes for a 2048-bit key.
        if ( output.length < OutputBlockSize )
        {
            byte[] tmp = new byte[ OutputBlockSize ];
            //left-pad with zeros up to block size
            System.arraycopy( output, 0, tmp, tmp.length - output.length, output.length );
            return tmp;                
        }

        return output;
    }

    /** Decrypts the data with the public key, removes PKCS.#1 padding information and returns the result. */
    protected byte[] RSAdecodeBlock( byte[] in, Key key ) throws ModuleException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        if ( ! ( key instanceof PublicKey ) ) 
            throw new ModuleException( "Crypto", "decodeBlock: need public key" );

        KeyFactory  factory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec  publicKeySpec = factory.getKeySpec(key, RSAPublicKeySpec.class);
                
        forEncryption = false;  //init decryption
        checkBlockSize( publicKeySpec.getModulus().bitLength(), in );
        BigInteger input = new BigInteger( 1, in );

        byte[] output = input.modPow( publicKeySpec.getPublicExponent(), publicKeySpec.getModulus() ).toByteArray();                

        // A zero result comes back as the single byte 0x00 and ends up as an empty array, which
        // checkPKCS1Padding rejects as truncated. Otherwise this byte is the sign byte toByteArray
        // adds when the top bit is set.
        if ( output[0] == 0 )
        {   //leading zero => value is positive
            byte[] tmp = new byte[ output.length - 1 ];
            System.arraycopy( output, 1, tmp, 0, tmp.length );
            output = tmp;
        }
        // The decoded block must be at least OutputBlockSize long (255 bytes for a 2048-bit key)
        // and start with the type byte 0x01.
        return checkPKCS1Padding( output, OutputBlockSize );
    }
    
}
