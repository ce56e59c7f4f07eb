Touch the ball to score and keep away from the targets.
Keys: 2, 4, 6 and 8 or the arrows move you; 1, 3, 7 and 9 move you across. Blocks and the edges of the board stop you.
A touch scores 5 points, and more when quick: 40 within three seconds, 10 within six. The ball then moves elsewhere and one more target comes on.
The top bar shows your lives, the touches still to make and your score. A level is complete when no touches are left.
A target that reaches you costs a life; 5 plays the level again. With no lives left the game is over.
Every few touches a pick-up appears. Taking it scores 30 and gives you for a while:
frozen - the targets barely move;
shield - a target that reaches you is taken for 40 points;
double points - a touch scores twice as much;
speed - you move faster.
Every level has its own blocks and more touches to make. Every third level brings an extra life, up to three.
Either soft key pauses the game. There you can restart, change the options, or save and quit: continue on the main menu then takes you back where you were.
