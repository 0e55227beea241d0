package ch.epfl.lis.ga;

import ch.epfl.lis.ga.binary.Chromosome;
import ch.epfl.lis.ga.binary.FitnessFunction;
import ch.epfl.lis.ga.binary.Population;

/**
 * Runs one binary GA on a random 100-bit target and prints the best score. Exit code 0 means
 * success and -1 means an exception was thrown.
 */
public class Main {

	/**
	 * Prototype for testing the GA package
	 * @param arg
	 */
	public static void main(String [] arg){
		System.out.println("Running GA test optimization.");
		
		try {
			// test() reads index 0 because the population is sorted best-first after every
			// generation.
			System.out.println("Best fitness: " + Main.test());
		} catch (Exception e) {
			System.out.println("Test optimization failed.");
			e.printStackTrace();
			System.exit(-1);
		}
		
		System.out.println("Done.");
		
		System.exit(0);
	}
	
	public static double test() throws Exception{
		/* Setup the population as a GA */
		//chromosomes of size N bits
		int N = 100;
		//Number of individuals in the population
		int popSize  = 100;
		// Number of bits per gene.
		// We want to do classical BinaryGA, so we set it to 1.
		int numBitsPerGene = 1;
		//The total bit length of a chromosome (cf. binary.Chromosome.java)
		int totalBitlen = N * numBitsPerGene;
		//Number of allowed elite (best performing) solutions
		int elites = 1;
		//Maximum number of generations to perform before terminating the optimization
		int numGenerations = 200;
		//The rate of mutation (binary probability) for each gene in the population
		double mutationProb = 1./N;
		//The crossover type, random uniform crossovers for every position on the chromosomes
		//cf. binary.Chromosome.java for the other types.
		int crossoverType = Chromosome.CROSS_OVER_UNIFORM;
		//The rate (binary probability) of two selected chromosomes for reproduction to perform crossover at all
		double crossoverRate = 1.0;
		
		/* Instantiate the population */
		Population pop = new Population(popSize, numBitsPerGene, totalBitlen); 

		/* Define the fitness function */
		FitnessFunction f = new MyFitnessFunction(N);
		// This must be set before startOptimization, which otherwise throws
		// FitnessFunctionNotSetException.
		pop.setFitnessFunc(f);
		
		/* inform the population for boundary conditions for the solution values */
		//The maximum value for a single gene in the solution vector 
		pop.setMaxDoubleForGenes(1.0);
		//The minimum value for a single gene in the solution vector
		pop.setMinDoubleForGenes(0.0);
		
		/* Update population settings and parameters */
		pop.setElitismSize(elites);
		// Every new chromosome starts as all ones, so without this step every individual would
		// begin identical.
		pop.randomize();
		// 1/N with N = 100 gives 0.01, which becomes round(0.01 * 100) = 1 bit flip per child.
		pop.setMutateProb(mutationProb);
		pop.setCrossOverType(crossoverType);
		pop.setCrossProb(crossoverRate);
		
		
		/* Start the optimization */
		pop.startOptimization(numGenerations);
		
		/* return the best fitness score */
		return pop.get(0).getFitness();
	}
	
}
