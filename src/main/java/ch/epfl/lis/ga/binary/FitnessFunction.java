/*
 * Scores one chromosome; Population stores it as fitness, where higher values sort first and win
 * tournaments.
 */
package ch.epfl.lis.ga.binary;

public interface FitnessFunction {
	public double f(Population pop, Chromosome c) throws Exception;
}
