package com.telnenor.zip;

/**
 * One extracted entry: its name in utils.getName form and its compression method.
 */
public class metaData {
    public String name;
    public int method;
    public metaData(String name, int method){
        this.name = name;
        this.method = method;
    }
}
