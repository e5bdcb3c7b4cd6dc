/*
 * Wraps the Android SensorManager for eight sensor types. The constructor stores the first sensor
 * of each type and notes which types exist. activate and deactivate set request flags, which start
 * reads to register this listener at SENSOR_DELAY_UI, and stop unregisters it. onSensorChanged
 * copies each reading into a static array; the static getters return those arrays and print a
 * stack trace when the type is not active. getRotationMatrix smooths the accelerometer and
 * magnetic readings before building the matrix. Nearly all state is static, so a new instance
 * inherits earlier flags, readings and smoothing.
 */
package com.selrelix.panoplanetwallpaper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class Sensors implements SensorEventListener
{
	private SensorManager mSensorManager;
	/**
	 * Each field stays null when the device has no sensor of that type; start only uses the ones
	 * whose request flag is set.
	 */
	private Sensor myAccelerometer, myGyroscope, myLight, myOrientation, myMagneticField, myPressure, myProximity, myTemperature;
	
	/**
	 * running blocks activate and deactivate; a plain name means the type is requested, and the
	 * "Sensor" suffix means the hardware exists. Availability flags are only ever set to true,
	 * never reset.
	 */
	private static boolean running=false, 
				accelerometer=false, gyroscope=false, light=false, orientation=false,
					magneticField=false, pressure=false, proximity=false, temperature=false,
						accelerometerSensor=false, gyroscopeSensor=false, lightSensor=false, orientationSensor=false,
							magneticFieldSensor=false, pressureSensor=false, proximitySensor=false, temperatureSensor=false;

	/**
	 * Each array is null until the first event of its type, and each event swaps in a fresh copy.
	 */
	public static float[] accelerometerValues=null, gyroscopeValues=null, lightValues=null, 
			orientationValues=null, magneticFieldValues=null, pressureValues=null, temperatureValues=null,
					proximityValues=null;

	/**
	 * Smoothing state starts at zero and carries across calls and instances.
	 */
	private static float[] smoothAccelerometerValues=new float[3], smoothMagneticValues=new float[3];
		
	public Sensors(Context c)
	{
		mSensorManager=(SensorManager)c.getSystemService(Context.SENSOR_SERVICE);
		
		List<Sensor> sensorList;
		
		sensorList=mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// When several sensors share a type, the first in the list is used.
		if(sensorList.size()>0)
		{
			myAccelerometer=sensorList.get(0);
			accelerometerSensor=true;
		}

		sensorList=mSensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
		if(sensorList.size()>0)
		{
			myGyroscope=sensorList.get(0);
			gyroscopeSensor=true;
		}
		
		sensorList=mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
		if(sensorList.size()>0)
		{
			myLight=sensorList.get(0);
			lightSensor=true;
		}
		
		sensorList=mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if(sensorList.size()>0)
		{
			myOrientation=sensorList.get(0);
			orientationSensor=true;			
		}
	
		sensorList=mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if(sensorList.size()>0)
		{
			myMagneticField=sensorList.get(0);
			magneticFieldSensor=true;			
		}
	
		sensorList=mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);
		if(sensorList.size()>0)
		{
			myPressure=sensorList.get(0);
			pressureSensor=true;			
		}
	
		sensorList=mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		if(sensorList.size()>0)
		{
			myProximity=sensorList.get(0);
			proximitySensor=true;			
		}
		
		sensorList=mSensorManager.getSensorList(Sensor.TYPE_TEMPERATURE);
		if(sensorList.size()>0)
		{
			myTemperature=sensorList.get(0);
			temperatureSensor=true;			
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Each event replaces the array for its own type; readings of other types stay as they
		// were.
		if(event.sensor.getType()==Sensor.TYPE_ORIENTATION)
			orientationValues=event.values.clone();
		else if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER)
			accelerometerValues=event.values.clone();
		else if(event.sensor.getType()==Sensor.TYPE_GYROSCOPE)
			gyroscopeValues=event.values.clone();
		else if(event.sensor.getType()==Sensor.TYPE_LIGHT)
			lightValues=event.values.clone();
		else if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD)
			magneticFieldValues=event.values.clone();
		else if(event.sensor.getType()==Sensor.TYPE_PRESSURE)
			pressureValues=event.values.clone();
		else if(event.sensor.getType()==Sensor.TYPE_PROXIMITY)
			proximityValues=event.values.clone();
		else if(event.sensor.getType()==Sensor.TYPE_TEMPERATURE)
			temperatureValues=event.values.clone();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor,int accuracy) { }
	
	public static boolean getRotationMatrix(float[] R, float[] I)
	{
	    if(accelerometerValues==null)
	    	return false;
	    if(magneticFieldValues==null)
	    	return false;
	    
	    // running average of the raw readings to smooth the rotation
	    int cutOffFrequency=9;
	    smoothAccelerometerValues[0]=(smoothAccelerometerValues[0]*(cutOffFrequency-1)+accelerometerValues[0])/cutOffFrequency;
	    smoothAccelerometerValues[1]=(smoothAccelerometerValues[1]*(cutOffFrequency-1)+accelerometerValues[1])/cutOffFrequency;
	    smoothAccelerometerValues[2]=(smoothAccelerometerValues[2]*(cutOffFrequency-1)+accelerometerValues[2])/cutOffFrequency;
	    smoothMagneticValues[0]=(smoothMagneticValues[0]*(cutOffFrequency-1)+magneticFieldValues[0])/cutOffFrequency;
	    smoothMagneticValues[1]=(smoothMagneticValues[1]*(cutOffFrequency-1)+magneticFieldValues[1])/cutOffFrequency;
	    smoothMagneticValues[2]=(smoothMagneticValues[2]*(cutOffFrequency-1)+magneticFieldValues[2])/cutOffFrequency;
	    
	    SensorManager.getRotationMatrix(R,I,smoothAccelerometerValues,smoothMagneticValues);
	    return true;
	}
	
	/**
	 * Errors are thrown and caught here, so the caller sees nothing but a printed stack trace.
	 * Calling this while running, or for a missing sensor, leaves the request flag unchanged. An
	 * unknown type is ignored.
	 */
	public void activate(int sensorType)
	{
		try
		{
			if (running)
				throw new Exception("CANNOT ACTIVATE NEW SENSOR WHILE MONITORING IS RUNNING [use stop() before]"); 

			if(sensorType==Sensor.TYPE_ACCELEROMETER)
			{
				if(accelerometerSensor)
					accelerometer=true;
				else
					throw new Exception("ACCELEROMETER SENSOR UNAVAILABLE");
			}
			if(sensorType==Sensor.TYPE_GYROSCOPE)
			{
				if(gyroscopeSensor)
					gyroscope=true;
				else
					throw new Exception("GYROSCOPE SENSOR UNAVAILABLE");
			}
			if(sensorType==Sensor.TYPE_LIGHT)
			{
				if(lightSensor)
					light=true;
				else
					throw new Exception("LIGHT SENSOR UNAVAILABLE");
			}
			if(sensorType==Sensor.TYPE_MAGNETIC_FIELD)
			{
				if(magneticFieldSensor)
					magneticField=true;
				else
					throw new Exception("MAGNETIC_FIELD SENSOR UNAVAILABLE");
			}
			if(sensorType==Sensor.TYPE_ORIENTATION)
			{
				if(orientationSensor)
					orientation=true;
				else
					throw new Exception("ORIENTATION SENSOR UNAVAILABLE");
			}
			if(sensorType==Sensor.TYPE_PRESSURE)
			{
				if(pressureSensor)
					pressure=true;
				else
					throw new Exception("PRESSURE SENSOR UNAVAILABLE");
			}
			if(sensorType==Sensor.TYPE_PROXIMITY)
			{
				if(proximitySensor)
					proximity=true;
				else
					throw new Exception("PROXIMITY SENSOR UNAVAILABLE");
			}
			if(sensorType==Sensor.TYPE_TEMPERATURE)
			{
				if(temperatureSensor)
					temperature=true;
				else
					throw new Exception("TEMPERATURE SENSOR UNAVAILABLE");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Unlike activate, this does not check availability; clearing the flag of a missing sensor has
	 * no effect.
	 */
	public void deactivate(int sensorType)
	{
		try
		{
			if (running)
				throw new Exception("CANNOT DEACTIVATE NEW SENSOR WHILE MONITORING IS RUNNING [use stop() before]"); 

			if(sensorType==Sensor.TYPE_ACCELEROMETER)
					accelerometer=false;
			if(sensorType==Sensor.TYPE_GYROSCOPE)
					gyroscope=false;
			if(sensorType==Sensor.TYPE_LIGHT)
					light=false;
			if(sensorType==Sensor.TYPE_MAGNETIC_FIELD)
					magneticField=false;
			if(sensorType==Sensor.TYPE_ORIENTATION)
					orientation=false;
			if(sensorType==Sensor.TYPE_PRESSURE)
					pressure=false;
			if(sensorType==Sensor.TYPE_PROXIMITY)
					proximity=false;
			if(sensorType==Sensor.TYPE_TEMPERATURE)
					temperature=false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	long lastUpdate=0;
	
	/**
	 * Only requested sensors are registered, and setting running afterwards blocks further
	 * activate and deactivate calls until stop.
	 */
	public void start()
	{
		int delay=SensorManager.SENSOR_DELAY_UI;
		if(accelerometer) mSensorManager.registerListener(this, myAccelerometer, delay);
		if(gyroscope) mSensorManager.registerListener(this, myGyroscope, delay);
		if(light) mSensorManager.registerListener(this, myLight, delay);
		if(magneticField) mSensorManager.registerListener(this, myMagneticField, delay);
		if(orientation) mSensorManager.registerListener(this, myOrientation, delay);
		if(pressure) mSensorManager.registerListener(this, myPressure, delay);
		if(proximity) mSensorManager.registerListener(this, myProximity, delay);
		if(temperature) mSensorManager.registerListener(this, myTemperature, delay);
		running=true;
	}	
	
	public void stop()
	{
		// Removes every registration of this listener at once; request flags stay set, so a later
		// start registers the same types again.
		mSensorManager.unregisterListener(this);
		running=false;
	}
	
	/**
	 * The message says why the type is unavailable: not running, no hardware, or not requested.
	 * Only a missing request flag triggers it, so a requested type returns silently even before
	 * start. Either way the current array is returned, which may be null or stale.
	 */
	public static float[] getAccelerometer()
	{
		if (accelerometer==false)
		{
			try
			{
				if (running==false)
					throw new Exception("SENSOR MONITORING NOT RUNNING [use start()]");
		
				if(accelerometerSensor==false)
					throw new Exception("ACCELEROMETER SENSOR UNAVAILABLE");
				else
					throw new Exception("ACCELEROMETER SENSOR NOT ACTIVATED");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		return accelerometerValues;
	}

	/**
	 * Same checks as getAccelerometer, for the gyroscope.
	 */
	public static float[] getGyroscope()
	{
		if (gyroscope==false)
		{
			try
			{
				if (running==false)
					throw new Exception("SENSOR MONITORING NOT RUNNING [use start()]");
		
				if(gyroscopeSensor==false)
					throw new Exception("GYROSCOPE SENSOR UNAVAILABLE");
				else
					throw new Exception("GYROSCOPE SENSOR NOT ACTIVATED");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		return gyroscopeValues;
	}

	/**
	 * Same checks as getAccelerometer, for the light sensor.
	 */
	public static float[] getLight()
	{
		if (light==false)
		{
			try
			{
				if (running==false)
					throw new Exception("SENSOR MONITORING NOT RUNNING [use start()]");
		
				if(lightSensor==false)
					throw new Exception("LIGHT SENSOR UNAVAILABLE");
				else
					throw new Exception("LIGHT SENSOR NOT ACTIVATED");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		return lightValues;
	}

	/**
	 * Same checks as getAccelerometer; getRotationMatrix reads magneticFieldValues directly and
	 * skips these checks.
	 */
	public static float[] getMagneticField()
	{
		if (magneticField==false)
		{
			try
			{
				if (running==false)
					throw new Exception("SENSOR MONITORING NOT RUNNING [use start()]");
		
				if(magneticFieldSensor==false)
					throw new Exception("MAGNETIC_FIELD SENSOR UNAVAILABLE");
				else
					throw new Exception("MAGNETIC_FIELD SENSOR NOT ACTIVATED");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		return magneticFieldValues;
	}

	/**
	 * Same checks as getAccelerometer, for the orientation sensor.
	 */
	public static float[] getOrientation()
	{
		if (orientation==false)
		{
			try
			{
				if (running==false)
					throw new Exception("SENSOR MONITORING NOT RUNNING [use start()]");
		
				if(orientationSensor==false)
					throw new Exception("ORIENTATION SENSOR UNAVAILABLE");
				else
					throw new Exception("ORIENTATION SENSOR NOT ACTIVATED");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		return orientationValues;
	}

	/**
	 * Same checks as getAccelerometer, for the proximity sensor.
	 */
	public static float[] getProximity()
	{
		if (proximity==false)
		{
			try
			{
				if (running==false)
					throw new Exception("SENSOR MONITORING NOT RUNNING [use start()]");
		
				if(proximitySensor==false)
					throw new Exception("PROXIMITY SENSOR UNAVAILABLE");
				else
					throw new Exception("PROXIMITY SENSOR NOT ACTIVATED");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		return proximityValues;
	}

	/**
	 * Same checks as getAccelerometer, for the pressure sensor.
	 */
	public static float[] getPressure()
	{
		if (pressure==false)
		{
			try
			{
				if (running==false)
					throw new Exception("SENSOR MONITORING NOT RUNNING [use start()]");
		
				if(pressureSensor==false)
					throw new Exception("PRESSURE SENSOR UNAVAILABLE");
				else
					throw new Exception("PRESSURE SENSOR NOT ACTIVATED");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		return pressureValues;
	}
	
	/**
	 * Same checks as getAccelerometer; the array stays null unless a temperature event has
	 * arrived.
	 */
	public static float[] getTemperature()
	{
		if (temperature==false)
		{
			try
			{
				if (running==false)
					throw new Exception("SENSOR MONITORING NOT RUNNING [use start()]");
		
				if(temperatureSensor==false)
					throw new Exception("TEMPERATURE SENSOR UNAVAILABLE");
				else
					throw new Exception("TEMPERATURE SENSOR NOT ACTIVATED");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
		return temperatureValues;
	}
}
