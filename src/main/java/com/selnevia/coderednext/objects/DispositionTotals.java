/*
 * Holds a count for each of seven codes, and getTotalCount adds them up.
 */
package com.selnevia.coderednext.objects;

import java.io.Serializable;

public class DispositionTotals implements Serializable {

	
	private int FX;
	private int BY;
	private int DA;
	private int DL;
	private int NR;
	private int OI;
	private int TO;
	private int totalCount;

	public DispositionTotals()
	{
	}

	/**
	 * Sums the seven counts on each call instead of reading totalCount; for example, FX 2 and DL 3
	 * with the rest 0 gives 5.
	 */
	public int getTotalCount() {

		return DL+DA+FX+OI+TO+BY+NR;
	}


	public int getFX()
	{
		return FX;
	}

	public int getBY()
	{
		return BY;
	}

	public int getDA()
	{
		return DA;
	}

	public int getDL()
	{
		return DL;
	}

	public int getNR(){
		return NR;
	}

	public int getOI(){
		return OI;
	}

	public int getTO(){
		return TO;
	}

}
