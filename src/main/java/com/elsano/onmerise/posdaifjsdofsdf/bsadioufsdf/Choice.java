/*
 * Declares three enum constants that carry no fields or behaviour of their own.
 */
package com.elsano.onmerise.posdaifjsdofsdf.bsadioufsdf;

public enum Choice{
    saudfsdf,
    saoidf,
    souaidf;

}
