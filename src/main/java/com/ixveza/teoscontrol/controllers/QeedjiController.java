/*
 * Adds nothing; this model uses CommonController's behaviour unchanged.
 */
package com.ixveza.teoscontrol.controllers;

public class QeedjiController extends CommonController {
}
