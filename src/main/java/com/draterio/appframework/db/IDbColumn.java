/*
 * Gives a column's bare name and its owner-qualified name.
 */
package com.draterio.appframework.db;

public interface IDbColumn {
    public String getName();
    public String getQualifiedName();
}
