/**
 * Exports this package at version 1.0 for other bundles to import.
 */
@Version("1.0")
@Export(optional = "provide:=true")
package be.obteren.presales.adobe.io.jwt.utils.core;

import aQute.bnd.annotation.Export;
import aQute.bnd.annotation.Version;
