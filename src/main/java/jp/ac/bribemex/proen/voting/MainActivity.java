/*
 * Adds nothing; gives the base activity a class in this package, which the notifications open.
 */
package jp.ac.bribemex.proen.voting;

public class MainActivity extends jp.co.seltazo.html5app.MainActivity
{}
