/*
 * Process-wide singleton that decides whether a certificate passes an issuer filter: with no
 * issuer CN added every certificate passes, and once any are added only certificates whose first
 * issuer CN exactly matches one of them pass.
 */
package com.tellafen.crypto.filter;

import com.tellafen.crypto.Cert;

import java.util.HashSet;
import java.util.Set;

public class CertFilter 
{
	private static final CertFilter filter=new CertFilter();

	private CertFilter()
	{
	}
	
	public static final CertFilter getInstance()
	{
		return filter;
	}
	
	private void reset()
	{
		filter.issuerCNs=null;
	}
	
	private Set<String> issuerCNs=null;
	
	/**
	 * Null or blank names are ignored; others are stored trimmed, and additions accumulate for
	 * every user of the shared instance.
	 */
	public void addIssuerCN(String issuerCN)
	{
		if(issuerCN==null || issuerCN.trim().equals(""))
			return;
		if(issuerCNs==null)
			issuerCNs=new HashSet<String>();
		issuerCNs.add(issuerCN.trim());
		
	}
	
	public boolean filter(Cert cert)
	{
		if(issuerCNs==null)
			return true;
		else
		{
			String issuerCN = cert.getIssuerItem("CN", 0);
			if(issuerCNs.contains(issuerCN))
			{
				return true;
			}
			return false;
		}
	}
}
