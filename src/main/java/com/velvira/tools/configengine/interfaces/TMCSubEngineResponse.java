/*
 * Integer codes for a sub engine's outcome, read through TMCSubEngine's getSubengineResponse after
 * it runs or is skipped.
 */
package com.velvira.tools.configengine.interfaces;

public interface TMCSubEngineResponse {

    int TMCSubEngineResponseNotSpecified        = 0;
    int TMCSubEngineResponseContinue            = 1;
    int TMCSubEngineResponsePause               = 2;
    int TMCSubEngineResponseStop                = 3;
}
