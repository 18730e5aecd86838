/*
 * Two HTTP request kinds, GET and POST, as a package-private enum.
 */
package com.zalnovel.poteo;

enum RequestMethod
{
  GET,
  POST
}
