/*
 * Base checked exception that carries a user-facing message, either looked up by exception class
 * in ExceptionMessage or given directly, plus an optional detail copied from the cause's message;
 * getMessageAndDetail joins the two.
 */
package com.tellafen.crypto.exception;

public class CryptoException extends Exception 
{
	private static final long serialVersionUID = 1L;
	private String detailMessage="";
	
	public CryptoException() 
	{
		super(ExceptionMessage.getMessage(CryptoException.class));
	}
	
    /**
     * Takes the message registered for exClass, so a caller can choose the text without
     * subclassing; an unregistered class yields the unknown-exception fallback.
     */
    public CryptoException(Class<? extends  Throwable> exClass) 
    {
        super(ExceptionMessage.getMessage(exClass));
    } 
    
    public CryptoException(Class<? extends  Throwable> exClass, Throwable cause)
    {
    	super(ExceptionMessage.getMessage(exClass),cause);
    	this.setDetailMessage(cause);
    }
    
	public CryptoException(String message)
	{
		super(message);
	}
	
    public CryptoException(String message, Throwable cause)
    {
    	super(message,cause);
    	this.setDetailMessage(cause);
    }
    
	public CryptoException(Throwable cause) 
	{
		super(ExceptionMessage.getMessage(CryptoException.class),cause);
		this.setDetailMessage(cause);
	}


	public String getDetailMessage() 
	{
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) 
	{
		this.detailMessage = detailMessage;
	}
	
	public void setDetailMessage(Throwable cause) 
	{
		if(cause!=null && cause.getMessage()!=null)
			this.detailMessage = cause.getMessage();
	}
	
	/**
	 * An empty detail, the default when no cause or a cause without a message was given, leaves
	 * just the message; otherwise the result is "message: detail".
	 */
	public String getMessageAndDetail()
	{
		if(detailMessage.length()!=0)
			return getMessage()+": "+getDetailMessage();
		else
			return getMessage();
	}
}
