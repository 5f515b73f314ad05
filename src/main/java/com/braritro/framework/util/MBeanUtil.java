/*
 * Finds the MBean server whose domain is jboss, scanning every registered server on the first call
 * and returning the cached one afterwards.
 */
package com.braritro.framework.util;

import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class MBeanUtil
{
    /**
     * Null until a lookup succeeds; a failed search caches nothing, so the next call scans again.
     */
    private static MBeanServer jbossMBeanServer = null;
    
    public static MBeanServer lookupJBossMBeanServer() throws Exception
    {
        if (jbossMBeanServer != null) 
        {
            return jbossMBeanServer;
        }
        List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
        for (MBeanServer mbeanServer : servers)
        {
            // A server with no default domain still matches if any of its registered domains is
            // exactly jboss.
            if (mbeanServer.getDefaultDomain() == null)
            {
                for(String domain : mbeanServer.getDomains())
                {
                    if (domain.equals("jboss"))
                    {
                        jbossMBeanServer = mbeanServer;
                        return jbossMBeanServer;
                    }
                }
            }
            if("jboss".equals(mbeanServer.getDefaultDomain()))
            {
                jbossMBeanServer = mbeanServer;
                return jbossMBeanServer;
            }
        }
        throw new Exception("Can't find JBoss MBean Server");
    }
}
