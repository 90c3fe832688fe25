/*
 * Common base for servers that listen on a fixed port and can be started, stopped and asked
 * whether they are running.
 */
package com.syrovia.nrpc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class AbstractServer {
    protected final int port;
    public AbstractServer(int port){
        this.port = port;
    }
    public int getPort(){
        return port;
    }
    public abstract boolean start() throws Exception;
    public abstract boolean stop();
    public abstract boolean isRun();
    
    /**
     * Builds a subclass reflectively through its public constructor that takes one int. A subclass
     * without such a constructor makes getConstructor throw NoSuchMethodException.
     */
    public static AbstractServer create(Class<? extends AbstractServer> clazz,int port) 
        throws ClassNotFoundException,SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Class<?> cls[] = {int.class};
        Constructor<?> ct = clazz.getConstructor(cls);
        Object args[] = {new Integer(port)};
        return (AbstractServer)ct.newInstance(args);
    }
    
}
