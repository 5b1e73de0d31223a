/*
 * Checked exception that carries only a detail message, passed unchanged to Exception's
 * constructor.
 */
package com.velvira.tools.configengine.exceptions;

public class TMCSubengineNotProperlyDefined extends Exception {

    private static final long serialVersionUID = 1877706037023144813L;

    public TMCSubengineNotProperlyDefined(String detailMessage) {
        super(detailMessage);

    }
}
