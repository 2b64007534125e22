/*
 * Contract for parsers that hand back their result as an untyped Object.
 */
package com.pridelin.WeatherForecast;

public interface GetObjectFromXMLInterface
{
	abstract public Object getXMLResult();
}
