/*
 * Runs the binary population end to end with a one-max score. It covers threaded scoring, the
 * order and distinctness of the final population, the crossover lifetime, stopping on convergence,
 * the stats file, how a failure propagates, the statistics array and scoring over a range. Most
 * tests watch single generations through the post-processing callback, which gets the population,
 * its best member and the zero-based generation once that generation is scored.
 */
package ch.epfl.lis.ga.binary;

import static org.junit.jupiter.api.Assertions.*;

import ch.epfl.lis.ga.exceptions.FitnessFunctionNotSetException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PopulationTest {

	/** Fraction of bits set to 1 */
	private static final FitnessFunction ONE_MAX = (pop, c) -> c.cardinality() / (double) c.bitlen;

	/**
	 * Sets the one-max score and randomizes the bits, so each run starts from mixed chromosomes.
	 */
	private static Population population(int popSize, int bitlen){
		Population pop = new Population(popSize, 1, bitlen);
		pop.setFitnessFunc(ONE_MAX);
		pop.randomize();
		return pop;
	}

	@Test
	public void optimizationScoresInParallelAndKeepsTheBestFirst() throws Exception{
		// an odd size, and crossover for about half of the pairs
		Population pop = population(21, 100);
		pop.setCrossProb(0.5);
		// Scoring runs on worker threads, so the set of thread names must be concurrent.
		Set<String> threads = ConcurrentHashMap.newKeySet();
		pop.setFitnessFunc((p, c) -> {
			threads.add(Thread.currentThread().getName());
			return ONE_MAX.f(p, c);
		});
		List<Integer> threadsPerGeneration = new ArrayList<Integer>();
		pop.setPostProcessing((p, best, gen) -> {
			threadsPerGeneration.add(threads.size());
			threads.clear();
		});
		pop.setNumProc(3);
		pop.startOptimization(30);

		assertEquals(21, pop.size());
		// Compared by identity, so one object held in two slots fails even though its bits match
		// itself.
		Set<Chromosome> distinct = Collections.newSetFromMap(new IdentityHashMap<Chromosome, Boolean>());
		for (int i = 0; i < pop.size(); i++) {
			assertTrue(distinct.add(pop.get(i)));
			assertEquals(ONE_MAX.f(pop, pop.get(i)), pop.get(i).getFitness());
			assertTrue(i == 0 || pop.get(i - 1).getFitness() >= pop.get(i).getFitness());
		}
		// Each of the 30 generations must have used exactly three threads, as set by
		// setNumProc(3), with the callback running once per generation.
		assertEquals(Collections.nCopies(30, 3), threadsPerGeneration);
	}

	@Test
	public void withoutCrossOverAndMutationNoNewChromosomeAppears() throws Exception{
		// the default mutation probability flips one bit of 100
		Population pop = population(20, 100);
		pop.setMutateProb(0);
		// crossover only in generation 0
		pop.setCrossOverLifetime(0);
		Set<String> seen = new HashSet<String>();
		List<Integer> newAfterGenerationZero = new ArrayList<Integer>();
		// A bit string first seen after generation 0 could only come from crossover or mutation,
		// and both are off from then on.
		pop.setPostProcessing((p, best, gen) -> {
			for (Chromosome c : p)
				if (seen.add(Chromosome.BitToString(c, c.bitlen)) && gen > 0)
					newAfterGenerationZero.add(gen);
		});
		pop.startOptimization(10);
		assertEquals(List.of(), newAfterGenerationZero);
	}

	@Test
	public void missingFitnessFunctionIsReported(){
		Population pop = new Population(4, 1, 8);
		Exception e = assertThrows(FitnessFunctionNotSetException.class, () -> pop.startOptimization(5));
		assertEquals("Fitness Function is not defined", e.getMessage());
	}

	@Test
	public void geneticConvergenceStopsBeforeTheLimit() throws Exception{
		Population pop = population(10, 10);
		pop.setMutateProb(0);
		pop.setStoppingCriterion(Population.STOPPING_CRITERIA_GENETIC_CONVERGENCE);
		int[] generations = {0};
		// Stores the number of generations run, since gen counts from 0.
		pop.setPostProcessing((p, best, gen) -> generations[0] = gen + 1);
		pop.startOptimization(1000);
		assertTrue(generations[0] < 1000);
		// The run ends early, with the population's Hamming distance below 10, the chromosome
		// length.
		assertTrue(pop.computeHammingDistance() < 10);
	}

	@Test
	public void statsFileGetsOneRowPerGenerationAndIsClosed(@TempDir File dir) throws Exception{
		Population pop = population(6, 12);
		File file = new File(dir, "stats.txt");
		FileWriter fw = new FileWriter(file);
		pop.setStatsFileWriter(fw);
		List<Chromosome> best = new ArrayList<Chromosome>();
		pop.setPostProcessing((p, bestIndividual, gen) -> {
			assertEquals(best.size(), gen);
			assertSame(p.get(0), bestIndividual);
			best.add(bestIndividual);
		});
		pop.startOptimization(3);

		List<String> rows = Files.readAllLines(file.toPath());
		assertEquals(3, rows.size());
		assertEquals(3, best.size());
		// Each row holds the six fitnesses in population order, then the Hamming distance,
		// separated by tabs, which makes 7 fields.
		String[] last = rows.get(2).split("\t");
		assertEquals(7, last.length);
		for (int i = 0; i < 6; i++)
			assertEquals(pop.get(i).getFitness(), Double.parseDouble(last[i]));
		assertEquals(pop.computeHammingDistance(), Integer.parseInt(last[6]));
		// Writing after the run throws, so startOptimization closes the writer it was given.
		assertThrows(IOException.class, () -> fw.write("x"));
	}

	@Test
	public void failingFitnessFunctionStopsAfterTheCurrentGenerationAndIsThrown() throws Exception{
		Population pop = population(6, 8);
		pop.setFitnessFunc((p, c) -> {
			throw new IllegalStateException("broken");
		});
		List<Integer> generations = new ArrayList<Integer>();
		pop.setPostProcessing((p, best, gen) -> generations.add(gen));
		Exception e = assertThrows(IllegalStateException.class, () -> pop.startOptimization(20));
		assertEquals("broken", e.getMessage());
		// The callback ran for generation 0 only: the failure ends the run after that generation
		// and is then rethrown unchanged.
		assertEquals(List.of(0), generations);
	}

	@Test
	public void statisticsReadTheSortedPopulation() throws Exception{
		Population pop = new Population(10, 1, 4);
		for (int i = 0; i < 10; i++)
			pop.get(i).setFitness(10 - i);
		// Fitnesses 10 down to 1 are already in descending order, and the result is the mean 5.5,
		// the minimum 1 and the maximum 10, then 5, 3 and 8, which are the fitnesses at indices 5,
		// 7 and 2.
		assertArrayEquals(new double[]{5.5, 1, 10, 5, 3, 8}, pop.computeStatistic());

		pop.add(new Chromosome(4));
		// With an eleventh chromosome added after construction, the call is expected to throw.
		assertThrows(Exception.class, pop::computeStatistic);
	}

	@Test
	public void sequentialScoringCoversOnlyTheRange() throws Exception{
		Population pop = new Population(6, 1, 4);
		Thread caller = Thread.currentThread();
		pop.setFitnessFunc((p, c) -> Thread.currentThread() == caller ? 1 : -1);
		pop.calculateFitness(2, 5);
		double[] fitness = new double[6];
		for (int i = 0; i < 6; i++)
			fitness[i] = pop.get(i).getFitness();
		// calculateFitness(2, 5) scores indices 2, 3 and 4 on the calling thread; the end is
		// exclusive, and the rest keep fitness 0.
		assertArrayEquals(new double[]{0, 0, 1, 1, 1, 0}, fitness);
	}
}
