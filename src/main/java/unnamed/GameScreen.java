package unnamed;

import app.App;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Pantalla principal del juego: jugador, mapas, enemigos, tiempo, puntuación, progreso e interfaz in-game. */
public final class GameScreen extends Scene {
    /** true cuando el juego fue pausado por el menú y debe reanudarse. */
    public boolean resuming = false;
    /** Contador global de ticks de la pantalla de juego. */
    public static int tickCount;
    /** Fase actual de la escena. */
    public byte phase;
    /** Próxima fase a aplicar tras la transición. */
    public byte nextPhase;
    /** true cuando la escena ya puede dibujarse. */
    private boolean running;
    /** true cuando el fondo y el área visible deben redibujarse por completo. */
    public boolean needsRepaint;
    /** Origen absoluto del tablero en pantalla. */
    public int originX;
    /** Origen absoluto del tablero en pantalla. */
    public int originY;
    /** Ancho útil del tablero. */
    public int boardWidth;
    /** Alto útil del tablero. */
    public int boardHeight;
    /** Nivel actual. */
    public byte level;
    /** Subnivel/fase dentro del nivel. */
    public byte subLevel;
    /** Puntuación a la que se otorga el próximo bono. */
    public int bonusThreshold;
    /** Score actual del jugador. */
    public int score;
    /** Bonificación por tiempo acumulada al completar el nivel. */
    public int bonusTotal;
    /** Área actual del contorno. */
    public int pathArea;
    /** Área del contorno al empezar el nivel. */
    public int startArea;
    /** Progreso acumulado (en %) para avanzar de nivel. */
    public int progress;
    /** Progreso mínimo (en %) que debe superarse para avanzar. */
    public int progressGoal;
    /** Contorno del área de juego. */
    public Polygon path;
    /** Frames de sprites del juego (g.s). */
    public static SpriteSet spriteBank;
    /** Animaciones del juego (g.a). */
    public static AnimationSet animationBank;
    /** Cuatro grupos de sprites del juego. */
    public static SpriteManager[] unitGroups;
    /** Índice del sprite del ítem aparecido o -1. */
    public int itemIndex;
    /** Tipo del ítem aparecido pendiente de recoger. */
    public short pendingItem;
    /** Probabilidad inversa de que aparezca un ítem en cada tick. */
    public int itemChance;
    /** Ticks que le quedan al ítem aparecido. */
    public int itemTimer;
    /** Frame base de las esquinas del tablero. */
    public int cornerBase;
    /** Frame base de la fuente/números del juego. */
    public short digitBase;
    /** Frame del mosaico que cubre el tablero al perder. */
    public short gameOverTile;
    /** true mientras se usa un fondo diferente al principal del nivel. */
    public boolean altBackground;
    /** Conjunto de fondos del nivel actual. */
    public SpriteSet backgroundSet;
    /** Imagen de fondo que rellena el contorno. */
    public Image background;
    /** Buffer fuera de pantalla donde se acumula el mapa vectorial. */
    public Image buffer;
    /** Graphics asociado al buffer fuera de pantalla. */
    public Graphics bufferGraphics;
    /** Desplazamiento de la cámara. */
    public short cameraX;
    /** Desplazamiento de la cámara. */
    public short cameraY;
    /** Cámara deseada antes de aplicar la interpolación. */
    public short targetCameraX;
    /** Cámara deseada antes de aplicar la interpolación. */
    public short targetCameraY;
    /** Límite mínimo de la cámara. */
    public short minCameraX;
    /** Límite mínimo de la cámara. */
    public short minCameraY;
    /** Pares x,y de sprites cargados desde /b#. */
    public short[] bonusSpawns;
    /** Estado y animación actual del jugador. */
    public Player player;
    /** Controlador de los monstruos del nivel. */
    public MonsterController monsters;
    /** Frames del HUD de puntuación/progreso en g.s. */
    public byte scoreSprite;
    /** Frames del HUD de puntuación/progreso en g.s. */
    public byte barSprite;
    /** Frames del HUD de puntuación/progreso en g.s. */
    public byte iconBase;
    /** Borde del cuadro de juego. */
    public Image topEdge;
    /** Borde del cuadro de juego. */
    public Image leftEdge;
    /** Coordinadas animadas para entrada/salida del HUD. */
    public short hudY;
    /** Coordinadas animadas para entrada/salida del HUD. */
    public short panelY;
    /** Destino animado para entrada/salida de los paneles. */
    public short hudTargetY;
    /** Destino animado para entrada/salida de los paneles. */
    public short panelTargetY;
    /** Tiempo total del nivel. */
    public short timeMax;
    /** Umbral para mostrar aviso de tiempo límite. */
    public short warnTime;
    /** Segundos restantes de sesión. */
    public short timeLeft;
    /** Contador para descontar 1 segundo cada 20 ticks. */
    public short tickTimer;
    /** Frame base de los tres indicadores de estado en g.s. */
    public short indicatorBase;
    /** Texto junto al primer icono del panel inferior. */
    public String livesText = "x3";
    /** Texto del porcentaje de progreso. */
    public String progressText = "0%";
    /** Secuencia de teclas del truco de avance: 1 3 5 7 9 2 4 6 8. */
    public int[] cheatSequence = { '1', '3', '5', '7', '9', '2', '4', '6', '8' };
    /** Posición dentro de la secuencia cheat. */
    public byte cheatIndex = 0;
    /** Tabla [x,y,ticks restantes] de textos flotantes activos. */
    private short[] floatingData;
    /** Mensajes de textos flotantes activos. */
    private String[] floatingTexts;
    /** Índice del perseguidor que recorre el contorno o -1. */
    public int chaserIndex;
    /** Segmento actual del contorno del perseguidor. */
    public int pathIndex;
    /** Velocidad de interpolación del perseguidor. */
    public byte moveSpeed = 1;
    /** Rango de movimiento del jefe alrededor del jugador en el nivel 1. */
    public short baseRange = 100;
    /** Objetivo hacia el que se mueve el perseguidor. */
    public short targetX;
    /** Objetivo hacia el que se mueve el perseguidor. */
    public short targetY;
    /** Ticks hasta volver a crear el perseguidor. */
    public short respawnDelay;
    /** Sub-estado interno de la fase actual. */
    private byte subPhase;
    /** Radio del recorte alrededor del jugador al completar el nivel. */
    private short revealRadius;
    /** Fases de la escena de fin. */
    private byte endPhase;
    /** Posición de los créditos finales. */
    private short creditsScroll;
    /** Posición vertical de la imagen final. */
    private short creditsY;
    /** Espera antes de empezar a desplazar los créditos. */
    private short holdTimer;

    public GameScreen() {
        // The sprite banks and groups are static and are replaced by each new instance. Group
        // capacities are 12, 2, 10 and 10; group 0 holds bonus markers and random items, group 2
        // the chaser.
        spriteBank = new SpriteSet();
        unitGroups = new SpriteManager[4];
        unitGroups[1] = new SpriteManager(2);
        unitGroups[0] = new SpriteManager(12);
        unitGroups[2] = new SpriteManager(10);
        unitGroups[3] = new SpriteManager(10);
        floatingData = new short[40];
        floatingTexts = new String[10];
        path = new Polygon();
        backgroundSet = new SpriteSet();
        player = new Player();
        monsters = new MonsterController();
    }

    /** Carga los sprites y animaciones del juego y obtiene los frames base del HUD. */
    public final void activate() {
        try {
            System.gc();
            GameScreen.spriteBank.load("/g.s");
            GameScreen.animationBank = new AnimationSet().load("/g.a", GameScreen.spriteBank);
            scoreSprite = (byte)GameScreen.spriteBank.indexOfFrame(100);
            barSprite = (byte)GameScreen.spriteBank.indexOfFrame(101);
            iconBase = (byte)GameScreen.spriteBank.indexOfFrame(109);
            cornerBase = GameScreen.spriteBank.indexOfFrame(102);
            indicatorBase = (short)GameScreen.spriteBank.indexOfFrame(150);
            gameOverTile = (short)GameScreen.spriteBank.indexOfFrame(20);
            digitBase = (short)GameScreen.spriteBank.indexOfFrame(120);
        } catch (Exception ex) {}

        super.activate();
    }

    /** Libera sets de sprites antes de salir de la escena. */
    public final void deactivate() {
        GameScreen.spriteBank.release();
        super.deactivate();
    }

    /** Inicia una partida nueva o reanuda un nivel guardado desde el menú. */
    public final boolean isReady() {
        System.gc();
        GameScreen.tickCount = 0;
        App.finalScore = 0;
        // The board is capped at 182x306 and centered. A 240x320 screen gives an origin of (29,7).
        boardWidth = Math.min(182, GameCanvas.instance.getWidth());
        boardHeight = Math.min(306, GameCanvas.instance.getHeight());
        originX = GameCanvas.instance.getWidth() - boardWidth >> 1;
        originY = GameCanvas.instance.getHeight() - boardHeight >> 1;
        int spriteIndex = GameScreen.spriteBank.indexOfFrame(102);
        topEdge = Image.createImage(boardWidth - 6, 3);
        leftEdge = Image.createImage(3, boardHeight - 6);
        // The edges are 3-pixel stripes, 6 pixels shorter than the board. The corner frames drawn
        // in draw fill the remaining 3x3 squares.
        Graphics graphics;
        (graphics = topEdge.getGraphics()).setColor(5812991);
        graphics.fillRect(0, 0, boardWidth - 6, 1);
        graphics.setColor(30169);
        graphics.fillRect(0, 1, boardWidth - 6, 1);
        graphics.setColor(17534);
        graphics.fillRect(0, 2, boardWidth - 6, 1);
        GameScreen.spriteBank.drawFrame(
            graphics,
            spriteIndex + 5,
            topEdge.getWidth() >> 1,
            0,
            0
        );
        (graphics = leftEdge.getGraphics()).setColor(5812991);
        graphics.fillRect(0, 0, 1, boardHeight - 6);
        graphics.setColor(30169);
        graphics.fillRect(1, 0, 1, boardHeight - 6);
        graphics.setColor(17534);
        graphics.fillRect(2, 0, 1, boardHeight - 6);
        GameScreen.spriteBank.drawFrame(
            graphics,
            spriteIndex + 4,
            0,
            leftEdge.getHeight() >> 1,
            0
        );
        GameCanvas.instance.keyState = 0;
        if (!resuming) {
            for (int index = GameScreen.unitGroups.length - 1; index >= 0; index--) {
                GameScreen.unitGroups[index].reset();
            }
            clearFloatingTexts();
            // A new game is seeded from the clock. It starts at phase 6, which loads the level and
            // then builds the board in phase 1.
            App.random.setSeed(System.currentTimeMillis());
            altBackground = false;
            player.lives = 3;
            App.gameScreen.livesText = "x3";
            score = 0;
            bonusThreshold = 5000;
            phase = 6;
            running = false;
        } else {
            App.stopMusic();
            if (phase == 3) {
                GameCanvas.instance.paused = true;
            }
            // A resumed game reloads its assets because onExit released the background set and the
            // buffer.
            player.setAutoMode(player.autoMode);
            loadLevelAssets(true, true);
            renderWorld(true, false);
            App.loading = false;
        }
        resuming = false;
        needsRepaint = true;
        endPhase = 0;
        return true;
    }

    /** Libera los recursos de la escena y fija la opción del menú según si la partida quedó en pausa. */
    public final void onExit() {
        leftEdge = null;
        topEdge = null;
        if (resuming) {
            App.menuScreen.selectedItem = 1;
        } else {
            for (int index = GameScreen.unitGroups.length - 1; index >= 0; index--) {
                GameScreen.unitGroups[index].reset();
            }
            clearFloatingTexts();
            // The final score is handed over only when the game ended rather than being paused.
            App.finalScore = score;
            App.menuScreen.selectedItem = 0;
        }

        backgroundSet.release();
        buffer = null;
        bufferGraphics = null;
    }

    /** Prepara la escena al reaparecer y reinicia el estado de entrada. */
    public final void onVisibilityChanged(boolean visible) {
        if (visible) {
            GameCanvas.instance.keyState = 0;
            // During play the game stays paused after becoming visible until a key is pressed.
            if (phase != 3) {
                GameCanvas.instance.paused = false;
            }

            needsRepaint = true;
        }
    }

    /** Procesa la reanudación tras la pausa, los avisos de ayuda y el truco de teclas numéricas. */
    public final void onKeyPressed(int keyCode) {
        if (GameCanvas.instance.paused) {
            if (!App.tutorialVisible) {
                if (phase == 3) {
                    // Music is restarted here because isReady stopped it when the game resumed.
                    App.playMusic(new StringBuffer().append("/play").append(level).toString(), 1);
                }
            } else {
                App.hideTutorial();
            }

            GameCanvas.instance.paused = false;
        } else if (phase == 3 && (GameCanvas.instance.keyState & 7967) != 0) {
            if (player.autoMode) {
                App.showTutorial(1);
            } else if (App.difficulty == 2) {
                App.showTutorial(2);
            }
        }

        if (phase == 7 && (GameCanvas.instance.keyState & 16384) != 0) {
            endPhase = 4;
        }

        // A wrong key resets the sequence and is not re-checked as a new start, so "1 1 3 ..."
        // fails. Finishing it sets progress to 100, which ends the stage on the next play tick.
        if (keyCode == cheatSequence[cheatIndex]) {
            if (++cheatIndex >= cheatSequence.length) {
                cheatIndex = 0;
                progress = 100;
                subLevel = 6;
            }
        } else {
            cheatIndex = 0;
        }
    }

    /**
     * Redibuja en el buffer los fondos del nivel; con paintBackground rellena además el contorno y lo traza en blanco.
     * Con onlyVisibleArea puede limitar el recorte al entorno del jugador.
     */
    public final void renderWorld(boolean paintBackground,
        boolean onlyVisibleArea) {
        bufferGraphics.setClip(
            0,
            0,
            buffer.getWidth(),
            buffer.getHeight()
        );
        short playerX;
        short playerY;
        if (onlyVisibleArea) {
            playerX = player.getX();
            playerY = player.getY();
            if (playerX - revealRadius >= 0 || playerX + revealRadius < boardWidth
                || playerY - revealRadius >= 0
                || playerY + revealRadius < boardHeight) {
                // The clip is a square of side 2*revealRadius centered on the player. With
                // revealRadius 25 at (90,150) it is 65,125,50,50.
                bufferGraphics.setClip(
                    playerX - revealRadius,
                    playerY - revealRadius,
                    revealRadius << 1,
                    revealRadius << 1
                );
            }
        }

        // The first background frame is centered horizontally in the buffer. A 176-wide buffer and
        // a 160-wide frame give an offset of 8.
        int offsetX = buffer.getWidth()
            - backgroundSet.frames[0].image.getWidth()
            >> 1;
        if (!altBackground) {
            // Later sublevels draw fewer layers. With 6 frames, sublevel 1 draws frames 0 to 5 and
            // sublevel 6 draws only frame 0.
            for (int index = 0; index <= backgroundSet.frames.length
                - subLevel; index++) {
                backgroundSet.drawFrame(
                    bufferGraphics,
                    index,
                    offsetX,
                    0,
                    0
                );
            }
        } else {
            backgroundSet.drawFrame(bufferGraphics, 0, offsetX, 0, 0);
        }

        if (paintBackground) {
            // The fill color is only set when there is no background image, for example after a
            // failed load.
            if (background == null) {
                bufferGraphics.setColor(3485569);
            }

            path.fill(bufferGraphics, 0, 0, background, offsetX, 0);
            bufferGraphics.setColor(16777215);
            path.draw(bufferGraphics);
        }
    }

    /**
     * Agrega un mensaje transitorio en la posición indicada. Si la tabla está llena, se ignora.
     *
     * @return índice del mensaje o -1
     */
    public final int addFloatingText(
        int x,
        int y,
        String text,
        int ticks,
        int anchor
    ) {
        int slot;
        for (slot = floatingTexts.length - 1; slot >= 0; slot--) {
            if (floatingTexts[slot] == null) {
                break;
            }
        }

        if (slot >= 0) {
            int width = App.font.stringWidth(text);
            // Anchor 1 centers the text on x,y. Anchor 2 ignores x,y and centers it on the visible
            // board in buffer coordinates. Anchor 3 places it up and to the right of the point and
            // flips it left or down if it would leave the buffer. Any other value uses x,y as the
            // top-left corner.
            switch (anchor) {
            case 1:
                x -= width >> 1;
                y -= App.font.lineHeight >> 1;
                break;
            case 2:
                x = -cameraX + (boardWidth - width
                    >> 1);
                y = -cameraY + (boardHeight - App.font.lineHeight >> 1);
                break;
            case 3:
                x += 5;
                y -= 5 + App.font.lineHeight;
                if (x > (App.gameScreen.buffer.getWidth() - width)) {
                    x -= width + 10;
                }

                if (y < 0) {
                    y += App.font.lineHeight + 10;
                }
            }

            floatingData[slot << 2] = (short)x;
            floatingData[(slot << 2) + 1] = (short)y;
            floatingData[(slot << 2) + 2] = (short)ticks;
            floatingTexts[slot] = text;
        }

        return slot;
    }

    /** Desplaza hacia arriba los textos flotantes y elimina los caducados. */
    private void tickFloatingTexts() {
        int index;
        // floatingData uses 4 shorts per slot: x, y, remaining ticks and one unused. Slot i starts
        // at i*4, which is why 10 texts need 40 shorts.
        int slot = (index = floatingTexts.length - 1) << 2;
        while (index >= 0) {
            if (floatingTexts[index] != null) {
                // The check happens before the decrement, so a text created with 15 ticks is drawn
                // on 16 ticks and rises 15 pixels before its slot is freed.
                if (floatingData[slot + 2]-- == 0) {
                    floatingTexts[index] = null;
                } else {
                    floatingData[slot + 1]--;
                }
            }

            index--;
            slot -= 4;
        }
    }

    /** Dibuja en bloque todos los textos flotantes activos. */
    private void drawFloatingTexts(Graphics graphics) {
        int index;
        int slot = (index = floatingTexts.length - 1) << 2;

        while (index >= 0) {
            if (floatingTexts[index] != null) {
                App.font.drawString(
                    graphics,
                    floatingTexts[index],
                    floatingData[slot],
                    floatingData[slot + 1],
                    0
                );
            }

            index--;
            slot -= 4;
        }
    }

    /** Limpia todos los textos flotantes. */
    private void clearFloatingTexts() {
        for (int index = floatingTexts.length - 1; index >= 0; index--) {
            floatingTexts[index] = null;
        }
    }

    /** Aplica, si se pide, el efecto del ítem pendiente y retira su sprite. */
    public final void applyPendingItem(boolean applySelection) {
        if (applySelection) {
            // Only the codes '2' to '5' change the player's mode. Any other pending code just
            // removes the sprite.
            switch (pendingItem) {
            case '2':
                player.setMode((byte)1, 160);
                break;
            case '3':
                player.setMode((byte)2, 100);
                break;
            case '4':
                player.setMode((byte)3, 80);
                break;
            case '5':
                player.setMode((byte)4, 0);
            }
        }

        GameScreen.unitGroups[0].setAnimation(
            itemIndex,
            GameScreen.animationBank,
            20,
            0,
            0,
            2
        );
        pendingItem = 0;
        itemIndex = -1;
        itemTimer = 0;
    }

    /** Intenta colocar un ítem aleatorio en un punto al azar dentro del contorno. */
    private void trySpawnItem() {
        // The random point keeps 20 pixels away from the contour's bounding box.
        int x = App.randomBetween(
                path.minX + 20,
                path.maxX - 20
            );
        int y = App.randomBetween(
                path.minY + 20,
                path.maxY - 20
            );
        // A point outside the contour discards the attempt without retrying, so the next attempt
        // waits for another random tick.
        if (path.containsPoint(x, y)) {
            int option;
            int frame;
            // Rolls 1-40 give item '6' (40%), 41-65 give '2' (25%), 66-85 give '3' (20%), 86-95
            // give '4' (10%) and 96-100 give '5' (5%).
            if ((option = App.randomBetween(1, 100)) <= 40) {
                pendingItem = '6';
                frame = App.randomBetween(155, 157);
            } else if (option <= 65) {
                pendingItem = '2';
                frame = 150;
            } else if (option <= 85) {
                pendingItem = '3';
                frame = 151;
            } else if (option <= 95) {
                pendingItem = '4';
                frame = 152;
            } else {
                pendingItem = '5';
                frame = 153;
            }

            itemTimer = 300;
            itemIndex = GameScreen.unitGroups[0].acquire(
                    GameScreen.spriteBank,
                    itemIndex,
                    frame,
                    x,
                    y,
                    0,
                    pendingItem
                );
            App.showTutorial(5);
        }
    }

    /** Crea el perseguidor en el punto medio del segmento indicado del contorno. */
    private void spawnChaser(int nodeIndex) {
        pathIndex = nodeIndex;
        int offset = nodeIndex << 1;
        chaserIndex = -1;
        // The chaser appears at the integer midpoint of the segment. From (0,0) to (0,299) it
        // appears at (0,149).
        GameScreen.unitGroups[2].acquireAnimated(
            GameScreen.animationBank,
            -1,
            21,
            path.points[offset]
            + path.points[offset + 2]
            >> 1,
            path.points[offset + 1]
            + path.points[offset + 3]
            >> 1,
            16,
            13,
            3
        );
    }

    /** Fija como objetivo el siguiente vértice del contorno; con followPlayer recalcula antes el segmento del perseguidor. */
    public final void updateTarget(boolean followPlayer) {
        if (chaserIndex != -1) {
            Sprite unit = GameScreen.unitGroups[2].sprites[chaserIndex];

            if (followPlayer) {
                pathIndex = path.hitSegment(
                    unit.x >> 8,
                    unit.y >> 8
                );
            }

            // The target is the end vertex of segment pathIndex (points pathIndex+1). The read
            // stays in range while pathIndex is at most pointCount-2.
            targetX = path.points[(pathIndex << 1) + 2];
            targetY = path.points[(pathIndex << 1) + 3];
        }
    }

    /** Activa o desactiva el fondo alternativo, retira al perseguidor y programa su reaparición. */
    public final void setAltBackground(boolean active) {
        // The set and image are reloaded and redrawn only when the mode actually changes. The
        // chaser is always removed and returns after 200 ticks.
        if (active) {
            App.showTutorial(0);
            if (!altBackground) {
                altBackground = true;
                loadLevelAssets(true, true);
                renderWorld(true, false);
            }
        } else if (altBackground) {
            altBackground = false;
            loadLevelAssets(true, true);
            renderWorld(true, false);
        }

        GameScreen.unitGroups[2].setAnimation(
            chaserIndex,
            GameScreen.animationBank,
            20,
            0,
            0,
            2
        );
        chaserIndex = -1;
        respawnDelay = 200;
    }

    /** Carga el set de fondos (/t#.s) y/o la imagen de fondo (#b.*) del nivel y crea el buffer fuera de pantalla si falta. */
    private void loadLevelAssets(boolean loadSet, boolean loadImage) {
        if (loadSet) {
            backgroundSet.release();
        }

        if (loadImage) {
                // A failed load below leaves background null and renderWorld falls back to a solid
                // fill.
                background = null;
            }

        System.gc();
        try {
            if (loadSet) {
                backgroundSet.load(!altBackground ? new StringBuffer().append("/t")
                    .append(level)
                    .append(".s").toString() : "/t0.s");
            }

            if (loadImage) {
                background = backgroundSet.loadPalettedImage(!altBackground ? new StringBuffer().append(level)
                    .append("b.i").toString() : "0b.i", !altBackground ? new StringBuffer().append(level)
                    .append("b.")
                    .append(subLevel)
                    .toString() : "0b.1");
            }
        } catch (Exception ex) {}

        if (loadSet && buffer == null) {
            // The buffer is created only once and keeps its size until onExit drops it. Later
            // level loads reuse it.
            buffer = Image.createImage(boardWidth - 6, 300);
            bufferGraphics = buffer.getGraphics();
            // Because the buffer is exactly 6 pixels narrower than the board, this minimum always
            // comes out as 3, so the camera never scrolls horizontally. Vertically, a 240-high
            // board against the 300-high buffer gives a range of -63 to 3.
            minCameraX = (short)Math.min(boardWidth - 3 - buffer.getWidth(), 3);
            minCameraY = (short)Math.min(boardHeight - 3 - buffer.getHeight(), 3);
        }
    }

    /** Suma puntaje del jugador y otorga el bono automático cada 5000. */
    public final void addScore(int amount) {
        // A single call grants at most one bonus and moves the threshold by 5000, even if amount
        // spans several thresholds.
        if ((score += amount) >= bonusThreshold) {
            player.setMode((byte)4, 0);
            bonusThreshold += 5000;
        }
    }

    /** Pasa a la fase de transición, que aplicará nextPhase en el siguiente tick, y marca la pantalla de carga. */
    private void changeState(byte nextPhase) {
        // App.loading makes draw show the loading screen. The new phase is applied on the next tick
        // by case 100.
        App.loading = true;
        phase = 100;
        this.nextPhase = nextPhase;
    }

    /** Avanza una fase de la sesión principal: intro, juego, bonos, progreso y finales. */
    public final void update() {
        try {
            if (!GameCanvas.instance.paused) {
                int i;
                Sprite unit;
                int width = GameCanvas.instance.getWidth();
                int height = GameCanvas.instance.getHeight();
                switch (phase) {
                case 1:
                    GameCanvas.instance.keyState = 0;
                    for (i = 0; i < GameScreen.unitGroups.length; i++) {
                        GameScreen.unitGroups[i].reset();
                    }

                    // Each stage starts from a rectangle covering the whole buffer, closed by
                    // repeating (0,0). That gives 5 points and 4 segments.
                    path.pointCount = 0;
                    path.addPoint(0, 0);
                    path.addPoint(0, buffer.getHeight() - 1);
                    path.addPoint(buffer.getWidth() - 1, buffer.getHeight() - 1);
                    path.addPoint(buffer.getWidth() - 1, 0);
                    path.addPoint(0, 0);
                    startArea = pathArea = path.area();
                    progress = 0;
                    progressText = "0%";
                    if (level == 1 && subLevel == 1) {
                        progressGoal = 70;
                    } else if (level <= 2) {
                        progressGoal = 80;
                    } else {
                        // The required share is 70% on 1-1 and 80% for the rest of levels 1 and 2.
                        // After that it is 70 + 5*level, so 85% on level 3 and 95% on level 5.
                        progressGoal = 70 + level * 5;
                    }

                    altBackground = false;
                    loadLevelAssets(false, true);
                    renderWorld(true, false);
                    player.setPath(path);
                    player.reset();
                    targetCameraX = cameraX = (short)App.clamp(
                            (boardWidth >> 1)
                            - player.getX(),
                            minCameraX,
                            3
                        );
                    targetCameraY = cameraY = (short)App.clamp(
                            (boardHeight >> 1)
                            - player.getY(),
                            minCameraY,
                            3
                        );
                    chaserIndex = -1;
                    respawnDelay = 20;
                    // Difficulty rises every 3 stages. Stage 1-1 gives 10/30 = 0, 2-3 gives 90/30
                    // = 3 and 5-6 gives 300/30 = 10.
                    monsters.setDifficulty(
                        ((level - 1) * 6 + subLevel) * 10
                        / 30
                    );
                    monsters.reset();
                    if (bonusSpawns != null) {
                        GameScreen.unitGroups[0].reset();
                        // This offset centers a 176-wide layout of bonus positions in the buffer.
                        // At the full 182-wide board it is 0; a 176-wide board gives -3.
                        i = buffer.getWidth() - 176 >> 1;
                        for (int j = 0; j < (bonusSpawns.length); j += 2) {
                            GameScreen.unitGroups[0].acquire(
                                GameScreen.spriteBank,
                                -1,
                                115,
                                i + bonusSpawns[j],
                                bonusSpawns[j + 1],
                                0,
                                40
                            );
                        }
                    }

                    itemIndex = -1;
                    itemChance = 400;
                    itemTimer = 0;
                    hudTargetY = hudY = 5;
                    panelTargetY = panelY = (short)(boardHeight - 25);
                    warnTime = 30;
                    // Level 1 lasts 300 seconds and each further level 30 fewer, so level 5 lasts
                    // 180.
                    timeMax = timeLeft = (short)(300 - (level - 1) * 30);
                    tickTimer = 20;
                    i = boardWidth >> 1;
                    int centerY = boardHeight >> 1;
                    addFloatingText(
                        -cameraX + i,
                        -cameraY + centerY - (App.font.lineHeight
                            >> 1),
                        new StringBuffer().append(App.texts[0]).append(level).append('-').append(subLevel).toString(),
                        15,
                        1
                    );
                    addFloatingText(
                        -cameraX + i,
                        -cameraY + centerY + (App.font.lineHeight
                            >> 1),
                        new StringBuffer().append(App.texts[5]).append(progressGoal).append('%').toString(),
                        15,
                        1
                    );
                    subPhase = 0;
                    GameCanvas.instance.keyState = 0;
                    running = true;
                    phase = 2;
                    App.loading = false;
                    break;
                case 2:
                    if (GameCanvas.instance.keyState != 0) {
                        GameCanvas.instance.keyState = 0;
                        App.playMusic(new StringBuffer().append("/play").append(level).toString(), 1);
                        phase = 3;
                    }
                    break;
                // Phase 5 intentionally falls through into phase 3, so play keeps simulating
                // behind the end overlay until a key returns to the menu.
                case 5:
                    if ((GameCanvas.instance.keyState & 28688)
                        != 0) {
                        App.menuScreen.selectedItem = 0;
                        changeState((byte)8);
                    }
                case 3:
                    player.update();
                    if (player.mode != 3) {
                        monsters.update();
                        moveChaser();
                    }

                    // An itemTimer of 0 means no item is on the board. Each tick then has a
                    // 1-in-itemChance chance (1/400) of a spawn attempt. An item left uncollected
                    // vanishes after 300 ticks.
                    if (itemTimer == 0) {
                        if (App.randomBelow(itemChance) == 0) {
                            trySpawnItem();
                        }
                    } else if (--itemTimer == 0) {
                        applyPendingItem(false);
                    }

                    if (player.lives == 0) {
                        GameCanvas.instance.keyState = 0;
                        if (phase == 3) {
                            App.playMusic(new StringBuffer().append("/end").append(level).toString(), 0);
                            phase = 5;
                        }
                    }

                    // subPhase is 0 here because phase 1 resets it, so reaching the goal moves
                    // play to the reward phase at once.
                    if (progress >= progressGoal
                        && subPhase == 0) {
                        GameCanvas.instance.keyState = 0;
                        subPhase = 0;
                        phase = 4;
                    }

                    tickFloatingTexts();
                    targetCameraX = (short)App.clamp(
                            (boardWidth >> 1)
                            - player.getX(),
                            minCameraX,
                            3
                        );
                    cameraX = (short)App.approach(
                            cameraX,
                            targetCameraX,
                            Player.approachSpeed
                        );
                    targetCameraY = (short)App.clamp(
                            (boardHeight >> 1)
                            - player.getY(),
                            minCameraY,
                            3
                        );
                    cameraY = (short)App.approach(
                            cameraY,
                            targetCameraY,
                            Player.approachSpeed
                        );
                    // The clock stops once lives is 0. tickTimer takes one second off every 20
                    // ticks.
                    if (player.lives != 0 && --tickTimer == 0) {
                        timeLeft--;
                        if (timeLeft
                            == warnTime) {
                            addFloatingText(0, 0, App.texts[4], 20, 2);
                        }

                        if (timeLeft == 0) {
                            // When time runs out with lives above 1, the clock restarts at 60
                            // seconds. loseLife() runs whether or not it restarts.
                            if (player.lives > 1) {
                                timeLeft = 60;
                            }

                            addFloatingText(0, 0, App.texts[16], 20, 2);
                            player.loseLife();
                        }

                        tickTimer = 20;
                    }
                    break;
                case 4:
                    switch (subPhase) {
                    case 0:
                        bonusTotal = 0;
                        revealRadius = 5;
                        GameScreen.unitGroups[1].reset();
                        for (i = GameScreen.unitGroups.length - 1; i >= 0; i--) {
                            for (int j = GameScreen.unitGroups[i].count - 1; j >= 0; j--) {
                                unit = GameScreen.unitGroups[i].sprites[j];

                                unit.vx = 0;
                                unit.vy = 0;
                            }
                        }

                        subPhase++;
                        break;
                    case 1:
                        renderWorld(false, true);
                        boolean removing = true;

                        // On even ticks at most one shown sprite of a nonzero kind is removed.
                        // removing stays true while any remain, which delays the next step.
                        if ((GameScreen.tickCount & 1)
                            == 0) {
                            removing = false;
                            for (i = 0; !removing && i < GameScreen.unitGroups.length; i++) {
                                for (int j = 0; !removing
                                    && j < GameScreen.unitGroups[i].count; j++) {
                                    if ((unit =
                                        GameScreen.unitGroups[i].sprites[j]).state == 2
                                        && unit.kind != 0) {
                                        GameScreen.unitGroups[i].setAnimation(
                                            j,
                                            GameScreen.animationBank,
                                            20,
                                            0,
                                            0,
                                            2
                                        );

                                        // When group 3's body sprite is removed, its companion at
                                        // auxIndex is set to state 0 so this scan stops matching
                                        // it.
                                        if (monsters.auxIndex
                                            != -1
                                            && i == 3
                                            && j == monsters.bodyIndex) {
                                            GameScreen.unitGroups[i].sprites[monsters.auxIndex].state = 0;
                                        }

                                        removing = true;
                                    }
                                }
                            }
                        }

                        short playerX = player.getX();
                        short playerY = player.getY();
                        // The step ends only once no such sprite is left and the square around
                        // the player extends past the board on all four sides. The square grows 5
                        // pixels per tick.
                        if (!removing
                            && playerX - revealRadius < 0
                            && playerX + revealRadius > boardWidth
                            && playerY - revealRadius < 0
                            && playerY + revealRadius > boardHeight) {
                            targetCameraY = minCameraY;
                            subPhase++;
                        }

                        revealRadius += 5;
                        break;
                    case 2:
                        // Time converts to score 5 seconds at a time, 20 points each, which is 4
                        // points per second. A remainder under 5 seconds is dropped. For example,
                        // 47 seconds gives 180 points.
                        if (timeLeft >= 5) {
                            addScore(20);
                            bonusTotal += 20;
                            timeLeft -= 5;
                        } else {
                            timeLeft = 0;
                            subPhase++;
                        }
                    // Sub-phase 2 falls through so the camera pan and key handling also run while
                    // time is being counted.
                    case 3:
                        if (GameCanvas.instance.keyState == 0) {
                            // Until a key is pressed, the camera pans 1 pixel per tick between
                            // minCameraY and 3 to show the finished picture.
                            if (cameraY == minCameraY) {
                                targetCameraY = 3;
                            } else if (cameraY == 3) {
                                targetCameraY = minCameraY;
                            }

                            cameraY = (short)App.approach(cameraY, targetCameraY, 1);
                        } else {
                            GameCanvas.instance.keyState = 0;
                            if (subPhase == 2) {
                                // A key press pays the remaining time at once at the same rate: 47
                                // seconds gives 188 points.
                                addScore(timeLeft << 2);
                                bonusTotal += timeLeft << 2;
                                timeLeft = 0;
                                subPhase++;
                            } else {
                                // In the alternate background the same sublevel is replayed after
                                // the main set is restored. Otherwise the sublevel advances, and
                                // going past the number of background frames starts the next
                                // level. After level 5 the game moves to the ending.
                                if (!altBackground && ++subLevel > backgroundSet.frames.length) {
                                    level++;
                                    if (level <= 5) {
                                        subLevel = 1;
                                        changeState((byte)6);
                                    } else {
                                        changeState((byte)7);
                                        endPhase = 0;
                                    }
                                } else {
                                    if (altBackground) {
                                        altBackground = false;
                                        loadLevelAssets(true, false);
                                    }

                                    changeState((byte)1);
                                }

                                int levelIndex;
                                // The saved index assumes 6 sublevels per level, so level 2
                                // sublevel 1 is 6. It is computed after level and subLevel have
                                // advanced, so it records the next stage. It only ever grows.
                                if ((levelIndex = (level - 1) * 6
                                    + (subLevel - 1)) > App.stagesUnlocked) {
                                        App.stagesUnlocked = (byte)levelIndex;
                                    }
                            }
                        }
                    }

                    for (i = 0; i < GameScreen.unitGroups.length; i++) {
                        GameScreen.unitGroups[i].update();
                    }

                    tickFloatingTexts();
                    break;
                case 6:
                    App.stopMusic();
                    monsters.load(level, 1);
                    loadLevelAssets(true, false);
                    try {
                        DataInputStream input;
                        // The file holds a signed byte count followed by that many big-endian x,y
                        // short pairs. Any read error is ignored.
                        int count = (input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/b").append(level).toString()))).readByte();
                        bonusSpawns = new short[count << 1];
                        int bonusIndex = 0;
                        for (; count != 0; count--) {
                            bonusSpawns[bonusIndex] = input.readShort();
                            bonusSpawns[bonusIndex + 1] = input.readShort();
                            bonusIndex += 2;
                        }

                        input.close();
                    } catch (Exception ex) {}

                    phase = 1;
                    break;
                case 7:
                    switch (endPhase) {
                    case 0:
                        try {
                            backgroundSet.release();
                            buffer = null;
                            bufferGraphics = null;
                            System.gc();
                            backgroundSet.load("/end.s");
                            // The credits start 80 pixels above the bottom and wait 100 ticks.
                            // They then rise 1 pixel per tick until (lineCount+2) lines have
                            // scrolled past the top.
                            creditsScroll = (short)(height - 80);
                            holdTimer = 100;
                            App.setLines(
                                App.loadTextLines("/ending.txt", App.font, width),
                                width,
                                height
                            );
                            GameCanvas.instance.keyState = 0;
                            creditsY = (short)height;
                            needsRepaint = true;
                        } catch (Exception ex) {}

                        App.playMusic("/title", 1);
                        endPhase = 1;
                        App.loading = false;
                        break;
                    case 1:
                        if (holdTimer-- == 0) {
                            endPhase = 2;
                        }
                        break;
                    case 2:
                        // During the scroll the end image slides 53 pixels lower. When the scroll
                        // ends it returns to the screen's bottom edge.
                        creditsY = (short)App.approach(creditsY, height + 53, 1);
                        if (creditsScroll <= -(App.lineCount + 2)
                            * App.font.lineHeight) {
                            endPhase = 3;
                        } else {
                            creditsScroll--;
                        }
                        break;
                    case 3:
                        creditsY = (short)App.approach(creditsY, height, 1);
                        break;
                    case 4:
                        App.clearLines();
                        App.menuScreen.selectedItem = 0;
                        changeState((byte)8);
                    }
                    break;
                case 8:
                    // Phase 3 is set before leaving, so a resumed game returns in play, and
                    // isReady then starts it paused.
                    phase = 3;
                    GameCanvas.instance.setScene(App.menuScreen);
                    break;
                case 100:
                    phase = nextPhase;
                }

                // The pause key in play hands control back to the menu with resuming set, so
                // isReady later reloads the level instead of starting a new game. tickCount does
                // not advance on that tick.
                if (phase == 3
                    && (GameCanvas.instance.keyState & 16384)
                    != 0) {
                    resuming = true;
                    changeState((byte)8);
                } else {
                    GameScreen.tickCount++;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /** Dibuja un número con una cantidad fija de dígitos, de derecha a izquierda, con frames de ancho constante. */
    private void drawNumber(
        Graphics graphics,
        int centerX,
        int y,
        int value,
        int digits
    ) {
        short advance = GameScreen.spriteBank.frames[digitBase].anchorX;
        // Digits are drawn right to left from the last position, so exactly `digits` digits appear
        // with leading zeros. With 7 digits, 1234 shows as 0001234 and higher digits are dropped.
        int x = centerX + (digits - 1) * advance;
        int count = digits;
        while (count-- > 0) {
            GameScreen.spriteBank.drawFrame(
                graphics,
                digitBase + value % 10,
                x,
                y,
                0
            );
            value /= 10;
            x -= advance;
        }
    }

    /** Dibuja el mapa, monstruos, efectos, HUD y contenido propio de cada estado. */
    public final void draw(Graphics graphics) {
        int h;
        if (!running) {
            return;
        }

        if (App.loading) {
            App.drawLoading(graphics);
            return;
        }

        int width = GameCanvas.instance.getWidth();
        int height = GameCanvas.instance.getHeight();
        if (needsRepaint) {
            graphics.setColor(phase != 7 ? 3485569 : 0);
            graphics.fillRect(0, 0, width, height);
        }

        if (phase != 7) {
            graphics.translate(originX, originY);
        }

        if (phase != 7) {
            // The 3-pixel frame border is excluded so the map never paints over it.
            graphics.setClip(
                3,
                3,
                boardWidth - 6,
                boardHeight - 6
            );
        }

        if (phase != 7) {
            graphics.drawImage(buffer, cameraX, cameraY, 0);
        }

        graphics.setClip(0, 0, boardWidth, boardHeight);
        if (phase != 7) {
            graphics.drawImage(topEdge, 3, 0, 0);
            graphics.drawImage(topEdge, 3, boardHeight - 3, 0);
            graphics.drawImage(leftEdge, 0, 3, 0);
            graphics.drawImage(leftEdge, boardWidth - 3, 3, 0);
            GameScreen.spriteBank.drawFrame(graphics, cornerBase, 0, 0, 0);
            GameScreen.spriteBank.drawFrame(
                graphics,
                cornerBase + 1,
                boardWidth - 3,
                0,
                0
            );
            GameScreen.spriteBank.drawFrame(
                graphics,
                cornerBase + 2,
                0,
                boardHeight - 3,
                0
            );
            GameScreen.spriteBank.drawFrame(
                graphics,
                cornerBase + 3,
                boardWidth - 3,
                boardHeight - 3,
                0
            );
        }

        if (phase != 7) {
            // From here on, drawing uses buffer coordinates. Group 0 is clipped to the inner board
            // and the other groups to the whole board.
            graphics.translate(cameraX, cameraY);
            if (phase != 4 && !player.onBorder) {
                graphics.setColor(16776960);
                player.trail.draw(graphics);
            }

            graphics.setClip(
                3 - cameraX,
                3 - cameraY,
                boardWidth - 6,
                boardHeight - 6
            );
            GameScreen.unitGroups[0].draw(graphics);
            graphics.setClip(
                -cameraX,
                -cameraY,
                boardWidth,
                boardHeight
            );
            for (int index = 1; index < GameScreen.unitGroups.length; index++) {
                GameScreen.unitGroups[index].draw(graphics);
            }

            drawFloatingTexts(graphics);
        }

        phaseSwitch:
        switch (phase) {
        // In play and at game over the groups animate from draw, not update. Groups 2 and 3 freeze
        // while the player's mode is 3, matching update skipping the monster controller.
        case 3:
        case 5:
            if (!GameCanvas.instance.paused) {
                GameScreen.unitGroups[1].update();
                GameScreen.unitGroups[0].update();
                if (player.mode != 3) {
                    GameScreen.unitGroups[2].update();
                    GameScreen.unitGroups[3].update();
                }
            }
            break;
        case 4:
            switch (subPhase) {
            case 0:
            case 1:
                break;
            case 2:
            case 3:
                App.font.drawString(graphics, new StringBuffer().append(App.texts[13]).append(bonusTotal).toString(), boardWidth
                    >> 1, (boardHeight
                    >> 1)
                    - cameraY + 5, 1);
                break;
            default:
                break phaseSwitch;
            }

            App.font.drawString(graphics, App.texts[12], boardWidth >> 1, (boardHeight
                >> 1)
                - cameraY - 5, 33);
            break;
        case 7:
            graphics.setClip(0, 0, width, height);
            switch (endPhase) {
            case 1:
                break;
            case 2:
                App.drawScrolling(graphics, 0, 0, creditsScroll, 0);
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                // The blinking text is visible for 15 of every 32 ticks.
                if ((GameScreen.tickCount
                    & 31) < 15) {
                    App.font.drawString(graphics, App.texts[6], width
                        >> 1, (height - 130 - App.font.lineHeight
                        >> 1), 1);
                }
            case 4:
            }

            if (endPhase != 0) {
                backgroundSet.drawFrame(
                    graphics,
                    0,
                    width >> 1,
                    creditsY,
                    0
                );
            }
        }

        if (GameCanvas.instance.paused && phase == 3
            && !App.tutorialVisible) {
            // The camera offset is subtracted because the camera translation is still active here.
            App.font.drawString(graphics, App.texts[2], (boardWidth
                >> 1)
                - cameraX, (boardHeight
                >> 1)
                - cameraY, 17);
        }

        if (phase != 7) {
            graphics.translate(-cameraX, -cameraY);
            short playerY;
            // The top HUD slides out when the player comes within 25 pixels of the top of the
            // screen. The bottom panel does the same near the bottom.
            if ((playerY = player.getY()) + cameraY < 25) {
                hudTargetY = -25;
            } else {
                hudTargetY = 5;
            }

            if (playerY + cameraY > boardHeight - 25) {
                panelTargetY = (short)boardHeight;
            } else {
                panelTargetY = (short)(boardHeight - 25);
            }

            if (phase == 4) {
                // During the reward phase the top HUD leaves only after the time has been fully
                // paid out.
                hudY = (short)App.approach(hudY, timeLeft == 0 ? -25 : 5, 1);
            } else {
                hudY = (short)App.approach(hudY, hudTargetY, 3);
            }

            panelY = (short)App.approach(panelY, panelTargetY, 3);
            h = boardWidth >> 1;
            GameScreen.spriteBank.drawFrame(
                graphics,
                scoreSprite,
                h,
                hudY,
                0
            );
            // The bar is clipped to a width proportional to the time left: 150 of 300 seconds
            // shows 27 of its 54 pixels.
            graphics.setClip(
                h - GameScreen.spriteBank.frames[barSprite].anchorX,
                0,
                timeLeft * 54
                / timeMax,
                100
            );
            GameScreen.spriteBank.drawFrame(
                graphics,
                barSprite,
                h,
                hudY,
                0
            );
            graphics.setClip(0, 0, boardWidth, boardHeight);
            drawNumber(graphics, h - 56, hudY + 5, score, 7);
            // The mode indicator stays steady while player.modeTimer is above 20 and blinks every
            // other tick otherwise. Its frame is indicatorBase + mode - 1.
            if (player.mode != 0 && (player.modeTimer > 20
                || (GameScreen.tickCount
                & 1)
                == 0)) {
                GameScreen.spriteBank.drawFrame(
                    graphics,
                    indicatorBase + player.mode - 1,
                    h,
                    hudY + 10,
                    0
                );
            }

            if (phase != 4) {
                GameScreen.spriteBank.drawFrame(graphics, iconBase, 13, panelY, 0);
                GameScreen.spriteBank.drawFrame(graphics, iconBase + 2, 6, panelY + 7, 0);
                App.font.drawString(graphics, livesText, 21, panelY + 6, 0);
                GameScreen.spriteBank.drawFrame(graphics, iconBase + 1, boardWidth - 34, panelY, 0);
                App.font.drawString(graphics, progressText, boardWidth - 24, panelY + 6, 1);
            }
        }

        if (phase == 5 && player.lives == 0) {
            graphics.setClip(0, 0, boardWidth, boardHeight);
            // At game over the board is covered with 32-pixel tiles of gameOverTile.
            for (int y = 0; y < boardHeight; y += 32) {
                for (int x = 0; x < boardWidth; x += 32) {
                    GameScreen.spriteBank.drawFrame(
                        graphics,
                        gameOverTile,
                        x,
                        y,
                        0
                    );
                }
            }

            if ((GameScreen.tickCount
                & 31) < 15) {
                App.font.drawString(graphics, App.texts[6], boardWidth
                    >> 1, boardHeight
                    >> 1, 17);
            }
        }

        App.drawTutorial(graphics);
        needsRepaint = false;
        if (phase != 7) {
            graphics.translate(-originX, -originY);
        }
    }

    /**
     * Mueve el perseguidor por el contorno; al alcanzar un vértice pasa al siguiente y, si toca al jugador,
     * activa el fondo alternativo. Sin perseguidor, lo vuelve a crear cuando vence respawnDelay.
     */
    private void moveChaser() {
        // Sprite coordinates keep 8 fractional bits, so pixel 40 is stored as 10240. The chaser
        // moves in whole pixels and writes its position back shifted left by 8.
        if (chaserIndex != -1) {
            Sprite unit;
            int x;
            (unit =
                GameScreen.unitGroups[2].sprites[chaserIndex]).x = (x = App.approach(
                        unit.x >> 8,
                        targetX,
                        moveSpeed
                    )) << 8;
            int y;
            unit.y = (y = App.approach(
                        unit.y >> 8,
                        targetY,
                        moveSpeed
                    )) << 8;
            if (x == targetX && y == targetY) {
                // The contour's last point repeats its first, so there are pointCount-1 segments
                // and the index wraps there. With the 5-point start rectangle the chaser runs
                // segments 0, 1, 2, 3 and then 0 again.
                pathIndex = (pathIndex + 1) % (path.pointCount - 1);
                updateTarget(false);
            }

            // Contact only counts while the player stands still on the chaser's segment and both
            // axes differ by at most 4 pixels.
            if (!player.moving && pathIndex == player.pathIndex
                && Math.abs(x - player.getX())
                < 5 && Math.abs(y - player.getY())
                < 5) {
                    setAltBackground(true);
                }
        } else if (respawnDelay > 0 && --respawnDelay == 0) {
            // The chaser respawns on a segment about half the contour away from the player's. For
            // 5 points and a player on segment 1, that is (1 + 2) % 3 = segment 0.
            spawnChaser((player.pathIndex + (path.pointCount - 1
                >> 1))
                % (path.pointCount - 2));
        }
    }
}
