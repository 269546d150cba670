/*
 * Plain holder pairing a numeric key with a result string; the no-argument constructor leaves the
 * key 0 and the result null.
 */
package com.welrodor.mark6draw;

public class DrawResultRecord
{
	private long key;
	private String result;
	
	public DrawResultRecord()
	{
	}
	
	public DrawResultRecord(long key, String result)
	{
		this.key = key;
		this.result = result;
	}
	
	public long getKey()
	{
		return key;
	}
	
	public String getResult()
	{
		return result;
	}
	
	public void setKey(long value)
	{
		this.key = value;
	}
	
	public void setResult(String value)
	{
		this.result = value;
	}
}
