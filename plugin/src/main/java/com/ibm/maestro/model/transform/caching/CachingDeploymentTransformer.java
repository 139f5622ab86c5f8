/*
 * Turns a caching VM size string into a memory figure and a container count, falling back to fixed
 * defaults when the size is null.
 */
package com.ibm.maestro.model.transform.caching;

import com.ibm.maestro.model.transform.template.TemplateTransformer;

public class CachingDeploymentTransformer extends TemplateTransformer {
	
	//in MB, with 25% overprovisioning
	public int convertCachingVMSizeToMemory( String vmSizeString )
	{
		int mem = 10*1024;
		if ( vmSizeString != null )
		{
			int vmSize = Integer.parseInt( vmSizeString );
			// Size 8 gives 8*1024*1.25 = 10240 MB, the same as the null default; non-numeric text
			// throws NumberFormatException.
			mem = (int)((vmSize*1024)*1.25);
		}
		
		return mem;
	}
	
	public int convertCachingVMSizeToContainers( String vmSizeString )
	{
		int c = 4;
		if ( vmSizeString != null )
		{
			int vmSize = Integer.parseInt( vmSizeString );
			// Integer division: size 8 gives 4 containers, size 1 gives 0.
			c = vmSize/2;
		}
		
		return c;
	}
	
	

}
