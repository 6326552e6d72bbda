/*
 * Times a named step in whole seconds: the constructor starts the clock, active() restarts it, and
 * stop() prints the seconds since the last start.
 */
package com.telnenor.zip;

public class funcPerformance {
    private long startTime = 0;
    private String m_moduleName = "";
    public funcPerformance(String moduleName){
        m_moduleName = moduleName;
        active();
    }
    public void active(){
        startTime = System.currentTimeMillis()/1000;
    }
    public void stop(){
        long stopTime = System.currentTimeMillis()/1000;
        // Each time is cut to whole seconds before subtracting, so 0.2 s across a second boundary
        // prints 1.
        long delta = stopTime-startTime;
        System.out.println(m_moduleName + " Run " + delta + " s ");
    }
}
