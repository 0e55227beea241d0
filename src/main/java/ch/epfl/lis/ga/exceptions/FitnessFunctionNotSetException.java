package ch.epfl.lis.ga.exceptions;

/**
 * Thrown by Population.startOptimization when no fitness function has been set.
 */
public class FitnessFunctionNotSetException extends Exception{

	private static final long serialVersionUID = 1L;

	public FitnessFunctionNotSetException(String message){
		super(message);
	}
}
