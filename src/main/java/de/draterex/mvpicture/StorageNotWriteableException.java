package de.draterex.mvpicture;

/**
 *	A class which represents an exception if
 *	external storage is not available
 *
 */
public class StorageNotWriteableException extends Exception
{
	public StorageNotWriteableException()
	{
		
	}
	
	
	public StorageNotWriteableException(String s)
	{
		super(s) ;
	}
	
	@Override
	public String toString()
	{
		// Always returns this fixed text, even when a message was passed to the constructor.
		return "StorageNotWriteableException: Auf den externen Speicher kann nicht geschrieben werden" ;
	}
	
}
