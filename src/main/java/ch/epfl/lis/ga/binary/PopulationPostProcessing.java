/*
 * Hook that startOptimization calls, if set, after each generation with the best-first
 * population's top individual.
 */
package ch.epfl.lis.ga.binary;

public interface PopulationPostProcessing {
	public void postProcess(Population pop,Chromosome bestIndividual, int generation) throws Exception;
}
