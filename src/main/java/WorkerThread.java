/**
 * Runs one loading job for a BattleScreen on a new thread the constructor starts after storing the
 * phase on the game. Phase 0 calls loadFaceImages, newGame, loadSkillImages and accessRecord, then
 * sets level 25 and gold 200. Phase 1 reloads resources, phase 2 restores panel progress from
 * lastAction and runs the panel, and phase 3 calls loadState. loadStep goes from 0 to -1, stopping
 * at its last value on an exception.
 */
public final class WorkerThread extends Thread {
    private BattleScreen game;

    public WorkerThread(BattleScreen game, int phase) {
        this.game = game;
        game.phase = (byte) phase;
        new Thread(this).start();
    }

    public final void run() {
        try {
            this.game.loadStep = 0;
            if (this.game.phase == 0) {
                this.game.loadFaceImages();
                this.game.newGame();
                this.game.loadStep = 21;
                System.gc();
                this.game.loadSkillImages();
                this.game.loadStep = 31;
                this.game.accessRecord(0, null, 3);
                this.game.panel.refresh();
                this.game.level = 25;
                this.game.gold = 200;
            } else if (this.game.phase == 1) {
                this.game.reloadResources();
            } else if (this.game.phase == 2) {
                if (this.game.lastAction != -1) {
                    this.game.panel.progress = this.game.lastAction;
                    this.game.lastAction = -1;
                }
                if (this.game.panel.winsPerPlace == null) {
                    this.game.panel.initWins();
                }
                this.game.panel.run();
            } else if (this.game.phase == 3) {
                this.game.loadState();
            }
            this.game.loadStep = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
